/*
 * Command-line entry point that picks a task by its first argument and hands it the full argument
 * array. Missing arguments print usage and exit with status 1. An unknown task name, or a
 * CompletionException thrown by the task, prints the message and exits with status 2.
 */
package bd.nexus.io.bsr;

import java.util.LinkedHashMap;

import legacy.bd.util.CompletionException;

public class BsrMain {

    /**
     * Built during class initialization. A duplicate task name throws IllegalStateException before
     * main runs.
     */
    private static final LinkedHashMap<String, Task> TASKS_BY_NAME = createTasksByName();

    public static void main(String[] args) {
        if (args.length == 0) {
            System.err.println("Usage: $ ... BsrMain TaskName ...");
            System.err.println("Available tasks: " + String.join(" ", TASKS_BY_NAME.keySet()));
            System.exit(1);
        }

        String taskName = args[0];
        try {
            if (!TASKS_BY_NAME.containsKey(taskName)) {
                String msg = "Unrecognized task name (" + taskName + ")";
                throw new CompletionException(msg);
            }

            // args still includes the task name at index 0, so each task must skip it.
            TASKS_BY_NAME.get(taskName).run(args);
        } catch (CompletionException e) {
            System.err.println(e.getMessage());
            System.exit(2);
        }
    }

    private static LinkedHashMap<String, Task> createTasksByName() {

        // The array order sets the order of names in the usage message.
        Task[] tasks = {
                new TaskCreateBsrFile(),
                new TaskBsrFileToTsv()
        };

        LinkedHashMap<String, Task> tasksByName = new LinkedHashMap<>(tasks.length);

        for (Task task : tasks) {
            if (tasksByName.put(task.getName(), task) != null) {
                String msg = "Duplicate task name (" + task.getName() + ")";
                throw new IllegalStateException(msg);
            }
        }

        return tasksByName;
    }
}
