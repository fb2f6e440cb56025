/*
 * Turns a server command string into background tasks for one space. The string is stripped of
 * quotes, split on commas into commands, and each command is split on "/" into a name and an
 * argument. Known names become a Task whose type is the name plus "Cmd", filled with IDs from the
 * argument or from the space given at construction. Tasks go to the bound task service.
 * LastTimeStamp is the exception: it updates the space timestamp through the Navigator and queues
 * no task.
 */
package com.CalviTia.Managers;

import com.CalviTia.Entities.Task;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Utils.ExecuteBind;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandsManager {

    final Logger LOG = LoggerFactory.getLogger(CommandsManager.class);

    /**
     * Constant names must match the incoming command names exactly, case included, because valueOf
     * is case-sensitive.
     */
    private enum Commands {
        NewSpace, NewContent, DeleteSpace, DeleteContent, LastTimeStamp, MoveContent, MoveSpace, ShareSpace,
        RenameSpace, EditSpace, EditSpaceImage, ContentLabelUpdated, EditPermission
    }

    Navigator nav;
    /**
     * The space the command stream belongs to. Content commands and LastTimeStamp use it, while
     * space commands take their ID from the argument.
     */
    String spaceID;

    public CommandsManager(Navigator this_nav, String thisSpaceID) {
        nav = this_nav;
        spaceID = thisSpaceID;
    }

    public void manageCommands(String commandString) {

        if (commandString != null) {
            // Example: "\"NewContent/42,LastTimeStamp/99\"" becomes
            // NewContent/42,LastTimeStamp/99. The first part queues a NewContentCmd task with this
            // spaceID and content 42. The second calls updateSpaceTimeStamp(spaceID, "99").
            commandString = commandString.replace("\"", "");

            LOG.trace(String.format("manageCommands started with commands: %s",
                    commandString));

            String[] commands = commandString.split(",");

            for (int i = 0; i < commands.length; i++) {

                String[] command = commands[i].split("/");
                Commands c;
                try {
                    // An empty command string yields one empty token. That token fails valueOf and
                    // is skipped here like any unknown name.
                    c = Commands.valueOf(command[0]);
                } catch (IllegalArgumentException e) {
                    LOG.warn(String.format("Unknown command: %s", command[0]));
                    continue;
                }

                Task task = new Task();
                task.setType(command[0] + "Cmd");
                // The current time in milliseconds is used as the task priority, so tasks from one
                // call get equal or increasing values.
                task.setPriority(String.valueOf(System.currentTimeMillis()));

                // A command with no "/" argument is dropped entirely, even when its name is known.
                if (command.length > 1) {
                    switch (c) {
                        case NewSpace:
                            task.setSpaceID(command[1]);
                            break;
                        case NewContent:
                            task.setSpaceID(spaceID);
                            task.setContentID(command[1]);
                            break;
                        case DeleteSpace:
                            task.setSpaceID(command[1]);
                            break;
                        case DeleteContent:
                            task.setSpaceID(spaceID);
                            task.setContentID(command[1]);
                            break;
                        case LastTimeStamp:
                            LOG.error("task  i come to command manger ");
                            nav.updateSpaceTimeStamp(this.spaceID,
                                    command[1]);
                            break;
                        case MoveSpace:
                        {
                            // spaceId:newParentId
                            String[] ids = command[1].split(":");
                            // The argument must contain a ":". Without one, ids[1] throws
                            // ArrayIndexOutOfBoundsException, which is not caught, so the commands
                            // after it in the string are skipped.
                            task.setSpaceID(ids[0]);
                            task.setParentSpaceID(ids[1]);
                            break;
                        }
                        case MoveContent:
                        {
                            String[] ids = command[1].split(":");
                            task.setContentID(ids[0]);
                            task.setParentSpaceID(ids[1]);
                            task.setSpaceID(spaceID);
                            break;
                        }
                        case ShareSpace:
                            task.setSpaceID(command[1]);
                            break;
                        case RenameSpace:
                        {
                            // The limit of 2 keeps any further colons in the name. For example,
                            // "7:a:b" gives space 7 and name "a:b".
                            String[] params = command[1].split(":", 2);
                            task.setSpaceID(params[0]);
                            task.setfileName(params[1]);
                            break;
                        }
                        case EditSpace:
                            task.setSpaceID(command[1]);
                            break;
                        case EditSpaceImage:
                            task.setSpaceID(command[1]);
                            break;
                        case ContentLabelUpdated:
                        {// contentId:label
                            String[] params = command[1].split(":", 2);
                            task.setContentID(params[0]);
                            task.setfileName(params[1]);
                            task.setSpaceID(spaceID);
                            break;
                        }
                        case EditPermission:
                        {// fileName:spaceId
                            // The order is the reverse of the other pairs: the file name comes
                            // first and the space ID second.
                            String[] params = command[1].split(":");
                            task.setSpaceID(params[1]);
                            task.setfileName(params[0]);
                            break;
                        }
                    }

                    // The task is dropped silently when the task service is not bound.
                    if (!command[0].equals("LastTimeStamp")) {

                        if (ExecuteBind.mBoundService != null) {
                            ExecuteBind.mBoundService.addTask(task);
                        }
                    }
                }

            }
        }

    }

}
