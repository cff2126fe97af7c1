package com.evsator.collections;

/**
 * Runs one FileTask on the file URL in name in its own thread and waits for it; the task, with
 * its stream and notFound flag, is left in result.
 */
public final class FileHandle {

    public String name;
    public FileTask result;

    public FileHandle() {
        this.name = null;
        this.result = null;
    }

    public final void open() {
        run(false, false);
    }

    public final void del() {
        run(true, false);
    }

    public final void exists() {
        run(false, true);
    }

    private void run(boolean delete, boolean exist) {
        FileTask task = new FileTask(name, this);
        task.deleteRequested = delete;
        task.existRequested = exist;
        result = task;
        // The task notifies on its own monitor when done; wait() releases it so the task can run.
        synchronized (task) {
            new Thread(task).start();
            try {
                task.wait();
            } catch (InterruptedException e) {
                Log.debug("File task interrupted : " + name);
            }
        }
    }
}
