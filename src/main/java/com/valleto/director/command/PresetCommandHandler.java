package com.valleto.director.command;

import com.valleto.common.console.CommonCommandHandler;
import com.valleto.common.exceptions.AppException;
import com.valleto.common.util.LogManager;
import com.valleto.common.util.Utils;
import com.valleto.director.api.DirectorConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * "preset load &lt;name&gt;": runs the lines of a stored preset through the console router, in order.
 * A preset may hold if / elseif / else blocks (DirectorConstants): the condition is a console
 * command, true when its reply holds no "error" and does not end in "false"; "if not (...)" inverts it. A
 * line whose reply holds "error" stops the preset. Lines starting with "#" or "//" are comments.
 */
public class PresetCommandHandler extends DirectorCommandBase {

    private static final Pattern IF = Pattern.compile(DirectorConstants.IF_REGEX);
    private static final Pattern ELSE_IF = Pattern.compile(DirectorConstants.ELSE_IF_REGEX);
    private static final Pattern IF_ELSE = Pattern.compile(DirectorConstants.IF_ELSE_COMMON_REGEX);

    /** Runs the preset named by the whole command text, for the control UI (source UI_SOURCE). */
    public String handle(int source) {
        LogManager.logInfo("Loading preset " + command + " from source " + source);
        return runPreset(command);
    }

    @Override
    public String validate() {
        if (tokens.length < 3 || !"load".equalsIgnoreCase(tokens[1])) {
            return String.format(getApiString("incomplete"), "preset load");
        }
        return null;
    }

    @Override
    protected String executeCommand() throws IOException, AppException {
        return runPreset(String.join(" ", java.util.Arrays.copyOfRange(tokens, 2, tokens.length)));
    }

    private String runPreset(String name) {
        String prefix = "preset load " + name + " ";
        try {
            List<String> lines = removeComments(serviceManager.getPresetsService().getPresetCommands(name));
            String script = Utils.getTokenSeparatedString(lines, "\n");
            String result = IF.matcher(script).find() ? executeCommandsContainingIfElse(script, null)
                    : executeCommands(lines, false, null);
            if (isError(result)) {
                return prefix + "error [" + result.substring(result.lastIndexOf('\n') + 1).trim() + "]";
            }
            return prefix + "success";
        }
        catch (Exception e) {
            LogManager.logError("Error running preset " + name, e);
            return prefix + "error [" + e.getMessage() + "]";
        }
    }

    public List<String> removeComments(List<String> commands) {
        List<String> lines = new ArrayList<>();
        for (String line : commands == null ? new ArrayList<String>() : commands) {
            String trimmed = line.trim();
            if (!trimmed.isEmpty() && !trimmed.startsWith("#") && !trimmed.startsWith("//")) {
                lines.add(trimmed);
            }
        }
        return lines;
    }

    /** Runs a script that may hold if / elseif / else blocks; returns the replies, one a line. */
    public String executeCommandsContainingIfElse(String script, PresetState state) {
        List<String> replies = new ArrayList<>();
        String rest = script;
        while (!rest.trim().isEmpty()) {
            Matcher start = IF.matcher(rest);
            String before = start.find() ? rest.substring(0, start.start()) : rest;
            String result = executeCommands(Utils.getValueAsList(before, "\n", true, true), false, state);
            if (!Utils.checkNullEmpty(result)) {
                replies.add(result);
            }
            if (isError(result) || before.length() == rest.length()) {
                break;
            }
            rest = rest.substring(start.start());
            Matcher block = IF_ELSE.matcher(rest);
            if (!block.lookingAt()) {
                replies.add("error [invalid if block]");
                break;
            }
            String body;
            // The elseif form is tried only when an elseif follows this block's if body; else its
            // lazy bodies could reach into a later block.
            if (block.group(3) == null && rest.substring(block.end()).trim().startsWith("elseif")
                    && (block = ELSE_IF.matcher(rest)).lookingAt()) {
                body = condition(rest, block.group(1)) ? block.group(2)
                        : condition(rest.substring(rest.indexOf("elseif")), block.group(3)) ? block.group(4) : block.group(5);
            }
            else {
                body = condition(rest, block.group(1)) ? block.group(2) : block.group(3);
            }
            if (body != null) {
                result = executeCommandsContainingIfElse(body, state);
                if (!Utils.checkNullEmpty(result)) {
                    replies.add(result);
                }
                if (isError(result)) {
                    break;
                }
            }
            rest = rest.substring(block.end());
        }
        return String.join("\n", replies);
    }

    /** The condition of the block starting the text; "if not (...)" or "elseif not (...)" inverts it. */
    private boolean condition(String text, String condition) {
        String head = text.substring(0, text.indexOf('(')).trim().toLowerCase();
        boolean negate = head.endsWith(" not") || head.endsWith("\tnot");
        CommonCommandHandler handler = new CommandRouter().routeCommand(condition.trim(), false);
        String reply = handler == null ? null : handler.handle();
        boolean value = reply != null && !isError(reply) && !reply.trim().toLowerCase().endsWith("false");
        LogManager.logDebug("Preset condition '" + condition + "' gave '" + reply + "': " + value);
        return negate != value;
    }

    /**
     * Runs the lines one by one through the router. Unless errors are ignored, the first reply
     * holding "error" stops the run. Returns the replies, one a line.
     */
    public String executeCommands(List<String> commands, boolean ignoreErrors, PresetState state) {
        List<String> replies = new ArrayList<>();
        for (String line : commands) {
            CommonCommandHandler handler = new CommandRouter().routeCommand(line, true);
            String reply = handler == null ? null : handler.handle();
            LogManager.logDebug("Preset line '" + line + "': " + reply);
            if (!Utils.checkNullEmpty(reply)) {
                replies.add(reply);
            }
            if (!ignoreErrors && isError(reply)) {
                break;
            }
        }
        return String.join("\n", replies);
    }

    private boolean isError(String reply) {
        return reply != null && reply.toLowerCase().contains("error");
    }
}
