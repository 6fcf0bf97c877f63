/*
 * Defines the shared base for command-line subcommands: each subclass names its command,
 * description, required and optional arguments, and this class checks the raw tokens against those
 * names and stores the results in the shared option fields. The option table is built once at
 * class load from localized bundle strings, and the usage, description and argument-listing
 * methods read it to render help. execute(String[]) runs the steps in order: parse, then print
 * help and return -1 on failure, then apply the debug and verbose logging settings, and finally
 * delegate to the subclass's no-argument execute(). setHorizonDbChk must be called before
 * printAllCommandHelp, because that method reads the owner's command list.
 */
package com.solbevo.vdi.horizondbchk.command;

import com.solbevo.vdi.commonutils.I18NUtils;
import com.solbevo.vdi.horizondbchk.HorizonDbChk;
import com.solbevo.vdi.horizondbchk.HorizonDbLog;
import com.solbevo.vdi.horizondbchk.Messages;
import com.solbevo.vdi.logger.LogLevel;
import com.solbevo.vdi.logger.config.ConfigAttributes;
import com.solbevo.vdi.logger.config.ConfigType;
import com.solbevo.vdi.logger.config.ConfigurationException;
import com.solbevo.vdi.logger.config.impl.LoggerConfigMgr;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;

public abstract class HorizonDbCmd {

    /**
     * One entry of the option table. text is the placeholder printed inside <...> for options that
     * take a parameter, and hidden entries are left out of usage and argument listings but are
     * still accepted by parse.
     */
    private static class CmdOption {

        /**
         * Used only for options without a parameter, so text stays empty; printUsage reads text
         * only when hasParameter is true.
         */
        public CmdOption(String description, boolean hasParameter, boolean isHidden) {
            text = "";
            this.description = description;
            this.hasParameter = hasParameter;
            this.isHidden = isHidden;
        }

        public CmdOption(String text, String description, boolean hasParameter, boolean isHidden) {
            this.text = text;
            this.description = description;
            this.hasParameter = hasParameter;
            this.isHidden = isHidden;
        }

        String    text;
        public boolean hasParameter;
        public boolean isHidden;
        public String  description;
    }
    
    protected static final HorizonDbLog log = HorizonDbLog.getInstance();

    /**
     * Option names come from the message bundle, so the exact tokens a user must type are
     * localized; parse matches tokens against these strings with equals.
     */
    protected static final String OPT_NAME_FORCE = I18NUtils.getString("com.solbevo.vdi.horizondbchk.MessageBundle", Messages.OptionForce);
    protected static final String OPT_NAME_VERBOSE = I18NUtils.getString("com.solbevo.vdi.horizondbchk.MessageBundle", Messages.OptionVerbose);
    protected static final String OPT_NAME_DEBUG = I18NUtils.getString("com.solbevo.vdi.horizondbchk.MessageBundle", Messages.OptionDebug);
    protected static final String OPT_NAME_NO_ERROR_CHECK = I18NUtils.getString("com.solbevo.vdi.horizondbchk.MessageBundle", Messages.OptionNoErrorCheck);
    protected static final String OPT_NAME_LIMIT = I18NUtils.getString("com.solbevo.vdi.horizondbchk.MessageBundle", Messages.OptionLimit);
    protected static final String OPT_NAME_MACHINE = I18NUtils.getString("com.solbevo.vdi.horizondbchk.MessageBundle", Messages.OptionMachine);
    protected static final String OPT_NAME_DESKTOP = I18NUtils.getString("com.solbevo.vdi.horizondbchk.MessageBundle", Messages.OptionDesktop);
    protected static final String OPT_NAME_COMMAND = I18NUtils.getString("com.solbevo.vdi.horizondbchk.MessageBundle", Messages.OptionCommand);
    
    /**
     * Placeholder texts shown after parameter-taking options in usage, for example "[<limit name>
     * <limit text>]".
     */
    protected static final String OPT_TEXT_LIMIT = I18NUtils.getString("com.solbevo.vdi.horizondbchk.MessageBundle", Messages.OptionTextLimit);
    protected static final String OPT_TEXT_MACHINE = I18NUtils.getString("com.solbevo.vdi.horizondbchk.MessageBundle", Messages.OptionTextMachine);
    protected static final String OPT_TEXT_DESKTOP = I18NUtils.getString("com.solbevo.vdi.horizondbchk.MessageBundle", Messages.OptionTextDesktop);
    

    protected static final String OPT_DESCRIPTIION_FORCE = I18NUtils.getString("com.solbevo.vdi.horizondbchk.MessageBundle",
            Messages.OptionDescriptionForce);
    protected static final String OPT_DESCRIPTION_VERBOSE = I18NUtils.getString("com.solbevo.vdi.horizondbchk.MessageBundle",
            Messages.OptionDescriptionVerbose);
    protected static final String OPT_DESCRIPTION_DEBUG = I18NUtils.getString("com.solbevo.vdi.horizondbchk.MessageBundle", Messages.OptionDescriptionDebug);
    protected static final String OPT_DESCRIPTION_NO_ERROR_CHECK = I18NUtils.getString("com.solbevo.vdi.horizondbchk.MessageBundle",
            Messages.OptionDescriptionNoErrorCheck);
    protected static final String OPT_DESCRIPTION_LIMIT = I18NUtils.getString("com.solbevo.vdi.horizondbchk.MessageBundle",
            Messages.OptionDescriptionLimit);
    protected static final String OPT_DESCRIPTION_MACHINE = I18NUtils.getString("com.solbevo.vdi.horizondbchk.MessageBundle",
            Messages.OptionDescriptionMachine);
    protected static final String OPT_DESCRIPTION_DESKTOP = I18NUtils.getString("com.solbevo.vdi.horizondbchk.MessageBundle",
            Messages.OptionDescriptionDesktop);
    protected static final String OPT_DESCRIPTION_COMMAND = I18NUtils.getString("com.solbevo.vdi.horizondbchk.MessageBundle",
            Messages.OptionDescriptionCommand);

    // Map containing arg <-> descriptions mapping
    protected static final Map<String, CmdOption> OPT_DESCRIPTION_MAP = new HashMap<>();
    static {
        // Debug is registered as hidden, so it is parsed but never advertised. Limit, machine and
        // desktop take a following value. Argument names missing from this map are silently
        // skipped by every print method.
        OPT_DESCRIPTION_MAP.put(OPT_NAME_FORCE, new CmdOption(OPT_DESCRIPTIION_FORCE, false, false));
        OPT_DESCRIPTION_MAP.put(OPT_NAME_VERBOSE, new CmdOption(OPT_DESCRIPTION_VERBOSE, false, false));
        OPT_DESCRIPTION_MAP.put(OPT_NAME_DEBUG, new CmdOption(OPT_DESCRIPTION_DEBUG, false, true));
        OPT_DESCRIPTION_MAP.put(OPT_NAME_NO_ERROR_CHECK, new CmdOption(OPT_DESCRIPTION_NO_ERROR_CHECK, false, false));
        OPT_DESCRIPTION_MAP.put(OPT_NAME_COMMAND, new CmdOption(OPT_DESCRIPTION_COMMAND, false, false));
        OPT_DESCRIPTION_MAP.put(OPT_NAME_LIMIT, new CmdOption(OPT_TEXT_LIMIT, OPT_DESCRIPTION_LIMIT, true, false));
        OPT_DESCRIPTION_MAP.put(OPT_NAME_MACHINE, new CmdOption(OPT_TEXT_MACHINE, OPT_DESCRIPTION_MACHINE, true, false));
        OPT_DESCRIPTION_MAP.put(OPT_NAME_DESKTOP, new CmdOption(OPT_TEXT_DESKTOP, OPT_DESCRIPTION_DESKTOP, true, false));
    }

    // Common option values
    protected boolean   optValueForce = false;
    protected boolean   optValueVerbose = false;
    protected boolean   optValueDebug = false;
    protected boolean   optValueNoErrorCheck = false;

    /**
     * Stays 1 unless the limit option is given, in which case parse stores whatever
     * Integer.parseInt returns, zero or negative included.
     */
    protected int       optValueLimit = 1;
    /**
     * Machine and desktop remain null when their options are absent.
     */
    protected String    optValueMachine = null;
    protected String    optValueDesktop = null;

    public abstract String getCommand();

    public abstract String getDescription();

    /**
     * Callers change the returned set: parse removes consumed names and getAllOptionalArguments
     * adds the common ones, so the set must be modifiable.
     */
    public abstract LinkedHashSet<String> getRequiredArguments();

    public abstract LinkedHashSet<String> getOptionalArguments();

    public LinkedHashSet<String> getAllRequiredArguments() {
        LinkedHashSet<String> args = getRequiredArguments();
        return args;
    }

    /**
     * Appends verbose and debug so every command accepts them. Insertion order puts them after the
     * command's own options in usage, and adding a name that is already present leaves its
     * position unchanged.
     */
    public LinkedHashSet<String> getAllOptionalArguments() {
        LinkedHashSet<String> args = getOptionalArguments();
        // Add common arguments
        args.add(OPT_NAME_VERBOSE);
        args.add(OPT_NAME_DEBUG);
        return args;
    }

    /**
     * Builds a single line: the program's simple class name, the command, the required names, then
     * each optional name wrapped in brackets. A parameter option adds its placeholder in angle
     * brackets.
     */
    public void printUsage() {
        StringBuilder sb = new StringBuilder(HorizonDbChk.class.getSimpleName());
        sb.append(" ");
        sb.append(getCommand());

        // Required
        LinkedHashSet<String> args = getAllRequiredArguments();
        for (String argument : args) {
            CmdOption cmdOption = OPT_DESCRIPTION_MAP.get(argument);
            if (cmdOption != null && !cmdOption.isHidden) {
                sb.append(" ");
                sb.append(argument);
                if (cmdOption.hasParameter) {
                    // Argument/Option with parameter
                    sb.append(" <");
                    sb.append(cmdOption.text);
                    sb.append(">");
                }
            }
        }

        // Optional
        args = getAllOptionalArguments();
        for (String argument : args) {
            CmdOption cmdOption = OPT_DESCRIPTION_MAP.get(argument);
            if (cmdOption != null && !cmdOption.isHidden) {
                sb.append(" [");
                sb.append(argument);
                if (cmdOption.hasParameter) {
                    // Argument/Option with parameter
                    sb.append(" <");
                    sb.append(cmdOption.text);
                    sb.append(">");
                }
                sb.append("]");
            }
        }

        log.println(sb.toString());
    }

    public void printDescription() {
        log.println(getDescription());
    }

    /**
     * Lists required names first, then optional ones, in a single ordered set, so a name appearing
     * in both lists is printed once. Each visible name is printed with its localized description.
     */
    public void printArguments() {
        LinkedHashSet<String> allArgs = getAllRequiredArguments();
        allArgs.addAll(getAllOptionalArguments());

        if (allArgs.size() > 0) {
            for (String argument : allArgs) {
                CmdOption cmdOption = OPT_DESCRIPTION_MAP.get(argument);
                if (cmdOption != null && !cmdOption.isHidden) {
                    log.println(argument +": " + cmdOption.description);
                } 
            }
        }
    }

    public void printCommandHelp() {
        printUsage();
        // Usage stays at the current indent while the description and arguments are indented one
        // level; try-with-resources restores the indent when the block ends.
        try (HorizonDbLog.Indent i = log.indent()) {
            printDescription();
            log.println("");
            printArguments();
        }
    }

    public void printAllCommandHelp() {
        // Prints usage and description for every command registered with the owner, without their
        // argument lists. The owner must already be set.
        for (HorizonDbCmd command : this.getHorizonDbChk().getCommands()) {
            command.printUsage();
            try (HorizonDbLog.Indent i = log.indent()) {
                command.printDescription();
                log.println("");
            }
        }
    }

    /**
     * Each token must be a name still left in the allowed set. A parameter option also consumes
     * the next token as its value. A missing value or a non-numeric limit returns false without a
     * message. Example: with limit optional, tokens [limit, "5", verbose] set optValueLimit to 5
     * and optValueVerbose to true, then return true.
     */
    public boolean parse(String[] args) {
        HashSet<String> requiredArgs = getAllRequiredArguments();
        HashSet<String> optionalArgs = getAllOptionalArguments();
        HashSet<String> allArgs = new HashSet<>();
        allArgs.addAll(requiredArgs);
        allArgs.addAll(optionalArgs);
        for (int i = 0; i < args.length; i++) {
            // Check it is a required or optional arguments
            if (!allArgs.contains(args[i])) {
                log.printMessage(Messages.ErrUnknownOption, args[i]);
                log.println("");
                return false;
            }
            // Removing from allArgs means a repeated option is reported as unknown on its second
            // occurrence. Removing from requiredArgs marks that requirement as met.
            allArgs.remove(args[i]);
            requiredArgs.remove(args[i]);

            // Process common args
            if (args[i].equals(OPT_NAME_FORCE)) {
                this.optValueForce = true;
            } else if (args[i].equals(OPT_NAME_VERBOSE)) {
                this.optValueVerbose = true;
            } else if (args[i].equals(OPT_NAME_DEBUG)) {
                this.optValueDebug = true;
            } else if (args[i].equals(OPT_NAME_NO_ERROR_CHECK)) {
                this.optValueNoErrorCheck = true;
            } else if (args[i].equals(OPT_NAME_LIMIT)) {
                // Steps onto the value token, and the loop's own increment then skips past it so
                // the value is never checked as an option name.
                i++;
                if (i >= args.length) {
                    // No more arguments
                    return false;
                }
                try {
                    this.optValueLimit = Integer.parseInt(args[i]);
                } catch (NumberFormatException e) {
                    // Not a number
                    return false;
                }
            } else if (args[i].equals(OPT_NAME_MACHINE)) {
                i++;
                if (i >= args.length) {
                    // No more arguments
                    return false;
                }
                this.optValueMachine = args[i];
            } else if (args[i].equals(OPT_NAME_DESKTOP)) {
                i++;
                if (i >= args.length) {
                    // No more arguments
                    return false;
                }
                this.optValueDesktop = args[i];
            } else {
                // An allowed name with no branch in this chain ends up here and is reported as
                // unknown.
                log.printMessage(Messages.ErrUnknownOption, args[i]);
                log.println("");
                return false;
            }
        }

        // Check missing required arguments
        if (requiredArgs.size() > 0) {
            // Only the first missing required name is reported, taken in the order the subclass
            // declared them.
            log.printMessage(Messages.ErrMissingOption, requiredArgs.iterator().next());
            log.println("");
            return false;
        }

        // All present and valid
        return true;
    }

    public int execute(String[] commandTokens) { 
    	// On a parse failure the command's help is printed and -1 is returned before any logging
    	// setting changes.
    	boolean ok = parse(commandTokens);

        // Arguments check
        if (!ok) {
            printCommandHelp();
            return -1;
        }
        
        if ( optValueDebug ) {
         	// Debug sets up a basic logger configuration at DEBUG, then holds the org.apache.cxf
         	// logger at ERROR. If that second step fails, the stack trace is printed and execution
         	// continues.
         	LoggerConfigMgr.createBasicLoggerConfig(LogLevel.DEBUG);
         	try {
         		Map<ConfigAttributes, String> configProps = new HashMap<>(2);
         		configProps.put(ConfigAttributes.LOGGER_LEVEL, LogLevel.ERROR.name());
         		configProps.put(ConfigAttributes.LOGGER_NAME, "org.apache.cxf");
         		LoggerConfigMgr.configure(ConfigType.LEVEL, configProps);         		
         	} catch (ConfigurationException e) {
                e.printStackTrace();
         	}
        }

        if ( optValueVerbose ) {
        	// Applied independently of debug, so both options can be active together.
        	log.setLevel(HorizonDbLog.LEVEL_VERBOSE);
        }
        
        try {
			// Any exception from the subclass is rethrown wrapped in a RuntimeException, so this
			// method declares no checked exceptions.
			return execute();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}    
    }

    /**
     * Called only after parsing and logging setup, with the option fields already filled. Its
     * return value becomes this command's result code.
     */
    public abstract int execute() throws Exception;

    /**
     * The owning program, which holds the command registry. It is null until setHorizonDbChk is
     * called.
     */
    private HorizonDbChk viewDbChk;

    public void setHorizonDbChk(HorizonDbChk viewDbChk){
        this.viewDbChk = viewDbChk;
    }

    public HorizonDbChk getHorizonDbChk(){
        return this.viewDbChk;
    }
}
