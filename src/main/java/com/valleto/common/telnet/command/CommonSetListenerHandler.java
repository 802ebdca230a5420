package com.valleto.common.telnet.command;

import com.valleto.common.console.CommonCommandHandler;
import com.valleto.common.domains.ListenerManager;

/**
 * "set listener &lt;unit&gt; &lt;sensor port&gt; &lt;state 0|1&gt; &lt;preset&gt;": when the sensor of a listener unit
 * (MAC or alias) changes to the state, the preset runs. "set listener &lt;unit&gt; &lt;port&gt; &lt;state&gt; none"
 * removes that rule.
 */
public class CommonSetListenerHandler extends CommonCommandHandler {

    @Override
    public String handle() {
        return handle(command);
    }

    public String handle(String command) {
        String[] t = command.trim().split("\\s+");
        if (t.length < 6) {
            return "set listener incomplete";
        }
        String preset = String.join(" ", java.util.Arrays.copyOfRange(t, 5, t.length));
        String error = ListenerManager.getInstance().setRule(t[2], t[3], t[4], preset);
        return error == null ? "set listener " + t[2] + " success" : "set listener " + t[2] + " error [" + error + "]";
    }
}
