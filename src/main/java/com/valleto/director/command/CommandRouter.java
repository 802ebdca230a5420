/*
 * Turns a raw console line into a configured handler object. routeCommand splits the text into
 * tokens with quote-aware splitting, and createHandler picks a handler class from the first two
 * tokens. The handler then receives the original text, the tokens and the wait-for-success flag.
 * Control-UI commands skip the normal switch, and when the config service reports control-UI-only
 * mode most other commands resolve to UnknownCommand.
 */
package com.valleto.director.command;

import com.valleto.common.console.CmdType;
import com.valleto.common.console.CommonCommandHandler;
import com.valleto.common.telnet.command.ControlUICommandHandler;
import com.valleto.common.util.Utils;
import com.valleto.director.services.DirectorServiceManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.text.StrMatcher;
import org.apache.commons.lang3.text.StrTokenizer;

public class CommandRouter {

	private static CommandRouter instance;
	protected DirectorServiceManager serviceManager = DirectorServiceManager.getInstance();
	/**
	 * One shared worker thread, so any tasks submitted here run one at a time in submission order.
	 */
	public static ExecutorService executor = Executors.newSingleThreadExecutor();

	/**
	 * Returns the stored instance when one is set; otherwise each call builds a new router, which
	 * fetches the service manager again.
	 */
	public static CommandRouter getInstance() {
		if (instance != null) {
			return instance;
		}
		return new CommandRouter();
	}

	/**
	 * Both tokens are upper-cased and looked up as CmdType constants; a base token that is not a
	 * constant gives UnknownCommand before any other test. The UI prefix test runs before the
	 * control-UI-only filter, so UI commands still pass in that mode. The "get events" and "set
	 * events" prefixes there are compared as typed, so "GET EVENTS" is not admitted by them.
	 */
	private CommonCommandHandler createHandler(String basecommand, String command) {

		CmdType cmd = EnumUtils.getEnum(CmdType.class, basecommand.toUpperCase());
		CmdType subCmd = null != command ? EnumUtils.getEnum(CmdType.class, command.toUpperCase()) : null;
		DirectorCommandBase handler = null;

		if (cmd == null) {
			return new UnknownCommand();
		} else if (isUiCommand(basecommand + " " + command)) {
			return new ControlUICommandHandler();
		} else if (serviceManager.getConfigService().isControlUIAppOnly()
				&& (!isControlUiOnlyCommand(basecommand + " " + command)
				&& !(basecommand + " " + command).startsWith("get events")
					&& !(basecommand + " " + command).startsWith("set events"))) {
			return new UnknownCommand();
		}
		switch (cmd) {
			case DEFAULT:
				handler = new NotImplementedPlainCommand();
				break;
			case STATUS:
				handler = new ServerStatusCommand();
				break;
			case EXIT:
				handler = new ExitCommandHandler();
				break;
			case REBOOT:
				handler = new RebootCommand();
				break;
			case GET: {
				if (null != subCmd && CmdType.EVENTS == subCmd) {
					handler = new EventCommandHandler();
				} else {
					handler = new PropertyCommand();
				}
			} break;
			case SET: {
				if (null != subCmd && CmdType.LISTENER == subCmd) {
					// Returned at once, so unlike the switch's other cases this handler gets no
					// setCmdType call.
					return new GlobalCacheListenerHandler();
				} else if (null != subCmd && CmdType.EVENTS == subCmd) {
					handler = new EventCommandHandler();
				} else {
					handler = new SetPropertyCommand();
				}
				}break;
			case RESET:
				handler = new NotImplementedCommand();
				break;
			case JOIN:
				handler = new StreamJoinCommand();
				break;
			case LEAVE:
				handler = new LeaveCommandHandler();
				break;
			case START:
				handler = new ReconnectCommand();
				break;
			case STOP:
				handler = new StopAllCommand();
				break;
			case SEND:
				if (null != subCmd && CmdType.GC == subCmd) {
					handler = new SendGcCommand();
				} else {
					handler = new SendCommand();
				}
				break;
			case PRESET: {
				handler = new PresetCommandHandler();
			}
			break;
			default:
				handler = new UnknownCommand();
		}
		handler.setCmdType(cmd);
		return handler;
	}

	private boolean isUiCommand(String command) {
		// The trailing space makes each prefix match a whole word: "set ui" becomes "set ui " and
		// matches, while "set uilabel " does not match "set ui ".
		command = command + " ";
		command = command.toLowerCase();
		return command.startsWith("set ui ") || command.startsWith("get ui ")
			|| command.startsWith("get ui_button ")
			|| command.startsWith("set ui_button ")
			|| command.startsWith("set ui_label ")
			|| command.startsWith("set ui_slider ")
			|| command.startsWith("get ui_slider ")
			|| command.startsWith("set ui_image ")
			|| command.startsWith("set ui_page ")
			|| command.startsWith("set var ")
			|| command.startsWith("get var ")
			;
	}

	private boolean isControlUiOnlyCommand(String command) {
		command = command + " ";
		command = command.toLowerCase();
		// "exit" has no trailing space, so any line starting with those letters matches.
		return command.startsWith("set listener ") || command.startsWith("send gc ") || command.startsWith("send tcp ")
			|| command.startsWith("preset ") || command.startsWith("exit") || command.startsWith("set ui ") || command.startsWith("get ui ")
			|| command.startsWith("get ui_button ")
			|| command.startsWith("set ui_button ")
			|| command.startsWith("set ui_label ")
			|| command.startsWith("set ui_slider ")
			|| command.startsWith("get ui_slider ")
			|| command.startsWith("set ui_image ")
			|| command.startsWith("set ui_page ")
			|| command.startsWith("set var ")
			|| command.startsWith("get var ");
	}

	public CommonCommandHandler parseCommand(String cmdString) {
		return routeCommand(cmdString, false);
	}

	/**
	 * Null or empty input yields null rather than a handler, so callers must check for it. Tokens
	 * 0 and 1 choose the handler, and the handler keeps the whole token array for its own parsing.
	 */
	public CommonCommandHandler routeCommand(String cmdString, boolean waitForSuccessReply) {
		if (Utils.checkNullEmpty(cmdString))
			return null;

		String[] tokens = tokenize(cmdString);
		String basecommand = tokens[0];
		String command = tokens.length >= 2 ? tokens[1] : null;

		CommonCommandHandler handler = createHandler(basecommand, command);
		handler.setCommand(cmdString);
		handler.setTokens(tokens);
		handler.setWaitForSuccess(waitForSuccessReply);
		return handler;
	}

	public String[] tokenize(String cmdString) {
		// Splits on spaces and keeps single- or double-quoted text as one token, so set var "my
		// value" 1 gives set, var, my value, 1.
		StrTokenizer strToken = new StrTokenizer(cmdString, StrMatcher.spaceMatcher(), StrMatcher.quoteMatcher());
		return strToken.getTokenArray();
	}
}
