/*
 * Implements the help command, which overrides execute(String[]) so its tokens never pass through
 * parse. With no tokens it prints usage and description for every registered command. When the
 * first token names a known command, it prints that command's full help and returns 0. An unknown
 * name prints an error plus the full listing and returns -1.
 */
package com.solbevo.vdi.horizondbchk.command;

import com.solbevo.vdi.commonutils.I18NUtils;
import com.solbevo.vdi.horizondbchk.Messages;

import java.util.Arrays;
import java.util.LinkedHashSet;

public class HorizonDbHelp extends HorizonDbCmd {

    @Override
    public String getCommand() {
        return I18NUtils.getString("com.solbevo.vdi.horizondbchk.MessageBundle", Messages.CmdHelp);
    }

    @Override
    public String getDescription() {
        return I18NUtils.getString("com.solbevo.vdi.horizondbchk.MessageBundle", Messages.CmdHelpDescription);
    }

    @Override
    public LinkedHashSet<String> getRequiredArguments() {
        return new LinkedHashSet<String>();
    }

    @Override
    public LinkedHashSet<String> getOptionalArguments() {
        return new LinkedHashSet<String>(Arrays.asList(OPT_NAME_COMMAND));
    }

    @Override
    public int execute(String[] tokens) {
        // Special case for help
        if(tokens.length == 0){ // Print all command usages
            printAllCommandHelp();
        }else{ // Print the specified command usage
            // Only the first token is used and any further tokens are ignored. The lookup goes
            // through the owner, which must already be set.
            HorizonDbCmd command = this.getHorizonDbChk().getCommand(tokens[0]);
            if (command == null) {
                // Invalid command
                log.printMessage(Messages.ErrUnknownCommand, tokens[0]);
                printAllCommandHelp();
                return -1;
            }
            command.printCommandHelp();
        }
        return 0;
    }
    
    @Override
    public int execute() {
    	return 0;
    }
}
