/*
 * Starts the game once: the first startApp builds the GameConfig screen for the display, shows it
 * and runs it on its own thread. destroyApp clears the running flag and closes the request
 * connection.
 */
package com.tordetix.sanguo;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameConfig;
import unnamed.RequestTask;

public class SanguoMIDlet extends MIDlet
{
    public static SanguoMIDlet instance;
    private static Thread gameThread;
    private GameConfig canvas;
    public static boolean running;
    private static Display display = null;

    public SanguoMIDlet() 
    {
        instance = this;
    }
    protected void startApp() 
    {
        // running stays true across pauseApp, so a resumed startApp does not build a second canvas
        // or thread.
        if (!running) 
        {
            running = true;
            display = Display.getDisplay(this);
            canvas = new GameConfig(display);
            display.setCurrent(canvas);
            gameThread = new Thread(canvas);
            gameThread.start();
        }
    }

    public void destroyApp(boolean unconditional) 
    {
        running = false;
        RequestTask.closeConnection();
    }

    protected void pauseApp() 
    {
    }
}
