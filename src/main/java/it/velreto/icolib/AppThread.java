/*
 * Runs the native application on its own thread: it initializes, wakes any thread blocked in
 * awaitReady, then runs the loop, tears down and exits. An interrupt during the wait is ignored.
 */
package it.velreto.icolib;

public class AppThread extends Thread {

    private int ready = 0;
    private int exitCode = 0;

    public synchronized int awaitReady() {
        while (ready == 0) {
            try
            {
                wait();
            } catch(InterruptedException ex)
            {
            }
        }

        // Resets the flag so the next call waits again.
        this.ready = 0;

        return -1;
    }


    public void setReady(int kind) {
        this.ready = kind;
    }


    public void run() {

        IcoApp.IcoCAppInitializeJNI();

        IcoApp.IcoCAppInitialize();

        synchronized(this) {
            setReady(-1);
            notifyAll();
        }

        IcoApp.IcoCAppLoop();

        IcoApp.IcoCAppDestroy();

        IcoApp.iMain_ExitApp(0);
    }


}
