/*
 * Queues Dispatch.Runnable blocks onto the Android main thread after a delay. A single shared
 * instance owns a Handler bound to the main looper. The static run methods reach that instance
 * through getInstance, runBlock wraps the block as the obj of a Message, and MessageHandler
 * unwraps and runs it when the main looper delivers the message. Callers on any thread can post
 * blocks this way, and blocks posted with equal delays run in the order they were posted.
 */
package com.pelrobex.mathtangonative;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * A class to dispatch task execution to the main thread in Android.
 */
public class Dispatch {

    //----------------------------------------
    //region Member Variables
    //----------------------------------------

    /**
     * The singleton instance.
     */
    private static Dispatch mInstance = new Dispatch();

    /**
     * The handler that we use to re-dispatch events on the correct thread.
     */
    private Handler mHandler;

    //endregion Member Variables


    //----------------------------------------
    //region Constructor
    //----------------------------------------

    /**
     * Default constructor.
     */
    public Dispatch() {
        // The handler is built in the constructor, so every instance posts to the main thread no
        // matter which thread creates it.
        mHandler = new MessageHandler();  // create the main handler for the dispatch
    }

    //endregion Constructor


    //----------------------------------------
    //region Properties
    //----------------------------------------

    /**
     * Gets the singleton instance of this class, creating it if needed.
     * @return the singleton instance
     */
    public static Dispatch getInstance() {
        // mInstance is assigned when the class loads, so callers get that same instance back.
        if (mInstance == null) {
            mInstance = new Dispatch();
        }
        return mInstance;
    }

    //endregion Properties


    //----------------------------------------
    //region Public Methods
    //----------------------------------------



    /**
     * Run a block on the main thread.
     * @param block - the block to run on the main thread
     * @param delayInMillis the delay in milliseconds
     */
    public void runBlock(Dispatch.Runnable block, long delayInMillis)
    {
        // obtainMessage takes a message from the shared pool with this handler as its target. Only
        // obj is set, so what stays 0 and handleMessage tells messages apart by the type of obj
        // alone.
        Message msg = mHandler.obtainMessage();
        msg.obj = block;
        // The delay counts from now. Even a delay of 0 goes through the queue, so the block never
        // runs inside this call, even when the caller is already on the main thread.
        mHandler.sendMessageDelayed(msg, delayInMillis);
    }

    /**
     * Run a block with the default short delay of 10 milliseconds
     * @param block param
     */
    public static void run(Dispatch.Runnable block) {
        // This default path still waits 10 ms, so a block sent through it runs no sooner than 10
        // ms after posting.
        getInstance().runBlock(block, 10);
    }

    /**
     * Run a block with a delay
     * @param block - The block to run
     * @param delayMs - the delay in milliseconds
     */
    public static void run(Dispatch.Runnable block, long delayMs) {
        getInstance().runBlock(block, delayMs);
    }

    //endregion Public Methods


    //------------------------------------------------------------------------------------------------
    //region Public Interfaces
    //------------------------------------------------------------------------------------------------

    /**
     * A generic runnable block.
     *
     */
    public interface Runnable {

        /**
         * Run the actual block
         */
        void run();
    }

    //endregion Public Interfaces


    //------------------------------------------------------------------------------------------------
    //region Private classes
    //------------------------------------------------------------------------------------------------

    /**
     * Handles internal messages
     */
    private class MessageHandler extends Handler {

        /**
         * Binds to the main looper, whichever thread creates the dispatch.
         */
        MessageHandler() {
            // Binding to Looper.getMainLooper rather than the current thread's looper lets
            // background threads create or use the dispatch.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {

            // A message with no obj is dropped without effect.
            if (msg.obj == null) {
                return;
            }

            // Any other obj type is ignored. An exception thrown by run is not caught here and
            // propagates out of the main looper's dispatch.
            if (msg.obj instanceof Dispatch.Runnable) {
                ((Dispatch.Runnable)msg.obj).run();
            }
        }
    }
    //endregion Private classes
}
