/*
 * Runs a stack of script sessions, each wrapping a CommandChannel VM loaded from gzipped ".etf"
 * code, and kept in a static ordered map keyed by handle whose later entries the top-down scans
 * treat as higher. updateAll ticks sessions from the end of that map back to the start,
 * dispatchEvents hands an input packet down the stack until one consumer flags it, and paintAll
 * draws upward from the topmost unpaused kind-1 session. Each session also owns Page widgets whose
 * named script handlers get the same tick, input, focus and paint events through processElements
 * and dispatchElement. Loading goes through loadScript, which uses cached, bundled or requested
 * code; requested files put loadState at 1 and report to the game_world session until
 * loadScriptData and finishLoading end it. close only flags a session, and updateAll later calls
 * destroy for closed kind-1 sessions.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ScriptSession
{
    /**
     * Matched with equals by findByName and findLastByName; the constructor records the handle of
     * a session named "game_world".
     */
    private String name;
    /**
     * Key of this session in instances, drawn from idSource in the constructor after the VM has
     * loaded and linked its code.
     */
    private Integer handle;
    /**
     * Set to null by destroy, which is how destroy tells that it has already run.
     */
    public CommandChannel vm;
    /**
     * Pages keyed to themselves; the order of the map is the z-order that processElements,
     * findFocusedElement and findElementAt walk from the end.
     */
    private OrderedMap widgets;
    /**
     * Handle of the latest session named "game_world", looked up by destroy to send the destroy
     * notice.
     */
    public static int gameWorldHandle;
    /**
     * Only -1 and 1 are set here: 1 from the first remote request until finishLoading finds
     * loadingTimes empty, and -1 otherwise.
     */
    public static byte loadState = -1;
    /**
     * Script name to the Long start time of its remote request; updateAll drops entries once 60000
     * ms have passed.
     */
    private static Hashtable loadingTimes = new Hashtable();
    /**
     * Data left by loadWithData under a script name until takePending removes it.
     */
    private static Hashtable pendingData = new Hashtable();
    /**
     * Read by paintAll, isIdle and loadInstance; a paused kind-1 session neither blocks lower
     * sessions from painting nor clears the screen.
     */
    private boolean paused;
    /**
     * Set by close; a closed session skips ticks, input and kind-1 painting, and a kind-1 one is
     * destroyed on the next updateAll.
     */
    private boolean closed;
    /**
     * Starts true for kind 1; while true, a kind-1 session hides the focus pass of kind-1 sessions
     * below it (isUncovered) and can make isIdle report busy.
     */
    private boolean persistent;
    /**
     * Starts at -1000, so close restores nothing unless loadInstance saved a positive panel
     * bottom.
     */
    private int savedPanelBottom;
    /**
     * loadScript replaces an existing session of the same name only while it is enabled; a
     * disabled one stays alongside the new one.
     */
    private boolean enabled;
    /**
     * Handle to session; the last entries are the top of the stack for the top-down scans.
     */
    private static OrderedMap instances = new OrderedMap();
    /**
     * Shared counter that supplies both session handles and the values returned by nextHandle.
     */
    private static GameUtil idSource = new GameUtil();
    /**
     * Every registered GameObject keyed by its data[29], across all sessions.
     */
    private static Hashtable entriesByHandle = new Hashtable();
    /**
     * The same keys this session put into entriesByHandle, so destroy can remove just its own.
     */
    private Hashtable localEntries;
    private byte kind;
    /**
     * Already-decompressed code, stored by loadInstance only for names in
     * GameConfig.cachedScripts, so loadScript can skip the resource load and gunzip.
     */
    private static Hashtable cachedBytes = new Hashtable();

    /**
     * Releases every VM and empties the instance map and all shared tables. The VMs get no
     * invoke(5) first, unlike destroy and closeScript, and loadState, pendingData and
     * gameWorldHandle are left as they are.
     */
    public static void resetAll()
    {
        final Object[] values = instances.valueArray();
        if (values != null)
        {
            for (int i = 0; i < values.length; ++i)
            {
                ((ScriptSession)values[i]).localEntries.clear();
                ((ScriptSession)values[i]).vm.release();
            }
        }
        ScriptSession.loadingTimes.clear();
        instances.clear();
        ScriptSession.cachedBytes.clear();
        CommandChannel.cache.clear();
        ScriptSession.entriesByHandle.clear();
    }

    /**
     * Sessions named keep survive, but the shared references and global entries are kept too.
     */
    public static void clearAllExcept(final String keep)
    {
        final Object[] values = instances.valueArray();
        if (values != null)
        {
            for (int i = 0; i < values.length; ++i)
            {
                final ScriptSession session = (ScriptSession)values[i];
                if (!keep.equals(session.name))
                {
                    session.localEntries.clear();
                    session.vm.release();
                    instances.remove(session.handle);
                }
            }
        }
        ScriptSession.loadingTimes.clear();
        ScriptSession.cachedBytes.clear();
    }

    /**
     * Entries are keyed by data[29] both globally and per session, so a duplicate key replaces
     * the earlier entry in both tables.
     */
    public final void registerEntry(final GameObject gameObject)
    {
        if (gameObject != null)
        {
            final Integer key = new Integer(gameObject.data[29]);
            ScriptSession.entriesByHandle.put(key, gameObject);
            this.localEntries.put(key, gameObject);
        }
    }

    /**
     * Removal goes by the data[29] key only, so whatever object is stored under that key goes,
     * even if it is not this one.
     */
    public final void unregisterEntry(final GameObject gameObject)
    {
        if (gameObject != null)
        {
            final Integer key = new Integer(gameObject.data[29]);
            ScriptSession.entriesByHandle.remove(key);
            this.localEntries.remove(key);
        }
    }

    public final String getName()
    {
        return this.name;
    }

    /**
     * The page goes into widgets at once but starts inactive, so ticks, focus and paint skip it
     * until activateElement; input still reaches it.
     */
    public final Page createElement(final int id, final int[] data, final boolean forward, final String name)
    {
        final Page page = new Page(this, id, data, forward, name);
        this.widgets.put(page, page);
        page.active = false;
        return page;
    }

    /**
     * Removes the page from this session's z-order before asking the page to detach itself.
     */
    public final void detachElement(final Page page)
    {
        this.widgets.remove(page);
        page.removeSelf();
    }

    /**
     * The page keeps its place in widgets, so it still takes input events and can still stop the
     * processElements scan.
     */
    public static void deactivateElement(final Page page)
    {
        page.active = false;
    }

    public static void addChild(final LayoutContainer layoutContainer, final GameObject gameObject)
    {
        layoutContainer.add(gameObject);
    }

    public static void insertChild(final LayoutContainer layoutContainer, final GameObject gameObject, final int index)
    {
        layoutContainer.insert(gameObject, index);
    }

    public static void removeChild(final LayoutContainer layoutContainer, final GameObject gameObject)
    {
        layoutContainer.remove(gameObject);
    }

    /**
     * Removing before putting makes put insert the page anew instead of updating it where it sits,
     * and activation follows so the page takes part in events 1, 3 and 4.
     */
    public final void activateElement(final Page page)
    {
        this.widgets.remove(page);
        this.widgets.put(page, page);
        page.active = true;
    }

    public final OrderedMap getWidgets()
    {
        return this.widgets;
    }

    /**
     * Codes match dispatchElement: 1 tick, 2 input, 3 focus, 4 paint; any other code changes
     * nothing.
     */
    public static void setEventHandler(final int event, final Page page, final String handler)
    {
        switch (event)
        {
            case 2:
            {
                page.inputHandler = handler;
                break;
            }
            case 3:
            {
                page.focusHandler = handler;
                break;
            }
            case 4:
            {
                page.paintHandler = handler;
                break;
            }
            case 1:
            {
                page.tickHandler = handler;
                break;
            }
        }
    }

    /**
     * Uses the same codes as setEventHandler; with its handler null a page still runs the
     * pending-entry collection in dispatchElement, only the script call is skipped.
     */
    public static void clearEventHandler(final int event, final Page page)
    {
        switch (event)
        {
            case 2:
            {
                page.inputHandler = null;
                break;
            }
            case 3:
            {
                page.focusHandler = null;
                break;
            }
            case 4:
            {
                page.paintHandler = null;
                break;
            }
            case 1:
            {
                page.tickHandler = null;
                break;
            }
        }
    }

    /**
     * Picks the lowest page that still gets the event, then dispatches. Example: four pages, the
     * one at index 2 opaque with data[20] of 5: the scan stops at i = 2, so pages 2 and 3 get a
     * tick and 0 and 1 do not. A null page also stops the scan, and dispatchElement ignores that
     * null. Focus (3) is handed out top-down and the other events bottom-up.
     */
    private void processElements(final int event)
    {
        final int size = this.widgets.keyList.size();
        if (size > 0)
        {
            final Object[] valueArray = this.widgets.valueArray();
            // find the topmost opaque element; elements below it are skipped
            int i;
            for (i = this.widgets.keyList.size() - 1; i >= 0; --i)
            {
                final Page page = (Page)this.widgets.valueArray()[i];
                if (page == null)
                {
                    break;
                }
                // Input events (event == 2) never stop the scan, so every element receives input;
                // other events stop at the first non-transparent element whose data[20] is
                // non-zero.
                if (event != 2 && !page.transparent && page.data[20] != 0)
                {
                    break;
                }
            }
            // The stopping page is itself included; when nothing stops the scan, i ends at -1 and
            // every page from 0 is used.
            int first = i;
            if (i < 0)
            {
                first = 0;
            }
            if (event == 3)
            {
                for (int k = size - 1; k >= first; --k)
                {
                    final Page page = (Page)valueArray[k];
                    this.dispatchElement(page, event);
                    // While any active page is in a drag, RequestTask.idleTime is reset on every
                    // focus pass.
                    if (page.active && Page.dragging)
                    {
                        RequestTask.idleTime = 0L;
                    }
                }
                return;
            }
            for (int j = first; j < size; ++j)
            {
                this.dispatchElement((Page)valueArray[j], event);
            }
        }
    }

    /**
     * Gathers the handler and argument data for one page and event, then calls the handler by name
     * in the owner's VM. Exceptions are caught and printed here, so one failing page does not stop
     * processElements from reaching the rest.
     */
    private void dispatchElement(final Page page, final int event)
    {
        if (page == null)
        {
            return;
        }
        if ((event == 1 || event == 3 || event == 4) && !page.active)
        {
            return;
        }
        try
        {
            // Read once up front; the focus case uses it to skip pages while the VM is busy unless
            // the page sets ignoreBusy.
            final boolean busy = this.vm.busy;
            final Vector nodes = new Vector();
            final Vector handlers = new Vector();
            final Vector order = new Vector();
            String handler = null;
            int param = 0;
            // argument slots are indexed by event type, starting at 0
            final int slot = event - 1;
            switch (event)
            {
                case 1:
                {
                    handler = page.tickHandler;
                    param = page.data[18];
                    break;
                }
                case 2:
                {
                    handler = page.inputHandler;
                    param = page.data[21];
                    break;
                }
                case 3:
                {
                    // Repeats the active check made above, so only the busy test can end the focus
                    // case here.
                    if (busy && !page.ignoreBusy || !page.active)
                    {
                        return;
                    }
                    handler = page.focusHandler;
                    param = page.data[19];
                    page.collectFocusHandlers(page.focusedNode, nodes, handlers);
                    page.storeEntries(event, nodes, handlers, order, slot);
                    break;
                }
                case 4:
                {
                    if (!page.active)
                    {
                        return;
                    }
                    // Deferred pages run their deferred work instead of the paint handler; handler
                    // stays null, so no script call follows.
                    if (page.paintsChildren)
                    {
                        page.refresh();
                        break;
                    }
                    handler = page.paintHandler;
                    param = page.data[20];
                    break;
                }
                default:
                {
                    break;
                }
            }
            // Paint collects pending entries only once per dirty mark: clearing dirty makes later
            // paints skip collection until something marks the page again; tick and input collect
            // every time.
            if (event == 4 && page.dirty)
            {
                page.collectPending(event, param, nodes, handlers, order);
                page.storeEntries(event, nodes, handlers, order, slot);
                page.dirty = false;
            }
            else if (event == 1 || event == 2)
            {
                page.collectPending(event, param, nodes, handlers, order);
                page.storeEntries(event, nodes, handlers, order, slot);
            }
            if (handler != null)
            {
                // The call goes to the VM of page.owner, and each call is synchronized on that
                // channel so it does not interleave with other callByName users.
                final CommandChannel channel = page.owner.vm;
                // With no parameters, the handler gets only the page id (data[33]). With
                // parameters but an empty argument list for this slot, no call is made at all.
                if (page.children.size() == 0)
                {
                    synchronized (channel)
                    {
                        channel.callByName(handler, new int[] { page.data[33] });
                    }
                }
                else if (page.pathObjects[slot] != null && page.pathObjects[slot].length > 0)
                {
                    // Non-paint events pass four script arguments plus the count; paint also
                    // passes sortKeys, so the handler signatures differ by event type.
                    if (event != 4)
                    {
                        synchronized (channel)
                        {
                            channel.callByName(handler, new int[] { page.data[33], channel.register(page.pathObjects[slot]), channel.register(page.pathTargets[slot]), channel.register(page.pathValues[slot]), page.pathObjects[slot].length });
                            return;
                        }
                    }
                    synchronized (channel)
                    {
                        channel.callByName(handler, new int[] { page.data[33], channel.register(page.pathObjects[slot]), channel.register(page.pathTargets[slot]), channel.register(page.pathValues[slot]), channel.register(page.sortKeys), page.pathObjects[slot].length });
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Uses the last session with that name, the one the top-down scans reach first. Removing and
     * re-adding it changes where it sits in the instance order.
     */
    public static void moveToTop(final String s)
    {
        ScriptSession lastByName;
        if ((lastByName = findLastByName(s)) == null)
        {
            return;
        }
        instances.remove(lastByName.handle);
        addInstance(lastByName);
    }

    private static void addInstance(final ScriptSession session)
    {
        instances.put(session.handle, session);
    }

    /**
     * The page tick runs before the VM's own tick (invoke(1)). A session whose vm is already null
     * does nothing.
     */
    private void tick()
    {
        if (this.closed)
        {
            return;
        }
        if (this.vm != null)
        {
            this.processElements(1);
            this.vm.invoke(1);
        }
    }

    /**
     * While a remote load is pending (loadState 1) no session ticks; the call only ages out
     * requests and may end the load. Example: a request made at 1000 ms is kept at 60999 and
     * dropped at 61000, since 60000 is not below the limit. When no requests remain, finishLoading
     * sets loadState to -1 and calls LoadEtfEnd.
     */
    public static void updateAll()
    {
        if (ScriptSession.loadState == 1)
        {
            final Enumeration keys = ScriptSession.loadingTimes.keys();
            final Hashtable stillLoading = new Hashtable();
            while (keys.hasMoreElements())
            {
                final String name = (String)keys.nextElement();
                final Long started;
                if (GameUtil.nowMillis() - (started = (Long) ScriptSession.loadingTimes.get(name)).longValue() < 60000L)
                {
                    stillLoading.put(name, started);
                }
            }
            // Replacing the table with a new one avoids removing keys during the enumeration.
            ScriptSession.loadingTimes = stillLoading;
            finishLoading();
            return;
        }
        final int size;
        // Any loadState other than -1 also skips the session loop, as does an empty stack.
        if (ScriptSession.loadState != -1 || (size = ScriptSession.instances.keyList.size()) <= 0)
        {
            return;
        }
        // Walks from the top down and reads valueArray again each time, because destroy can remove
        // the current session during the loop; kind-2 sessions fall to the default branch and
        // never tick.
        for (int i = size - 1; i >= 0; --i)
        {
            final ScriptSession session;
            switch ((session = (ScriptSession)ScriptSession.instances.valueArray()[i]).kind)
            {
                case 0:
                {
                    // Kind 0 has no catch here, so an exception in its tick leaves updateAll at
                    // once and the lower sessions miss this update.
                    session.tick();
                    break;
                }
                case 1:
                {
                    try
                    {
                        session.tick();
                    }
                    catch (Exception ex2)
                    {
                        session.close();
                    }
                    // Only a kind-1 session not covered by a higher persistent kind-1 session gets
                    // the focus pass (event 3), for its pages and then its VM.
                    if (isUncovered(session.name))
                    {
                        try
                        {
                            if (!session.closed && session.vm != null)
                            {
                                session.processElements(3);
                                session.vm.invoke(3);
                            }
                        }
                        catch (Exception ex3)
                        {
                            session.close();
                        }
                        if (session.persistent)
                        {
                            RequestTask.idleTime = 0L;
                        }
                    }
                    // A session closed by a failing tick, by its own script or earlier by
                    // closeAbove is destroyed in the same update.
                    if (session.closed)
                    {
                        session.destroy();
                    }
                    break;
                }
                default:
                {
                    break;
                }
            }
        }
    }

    // true if no persistent session of kind 1 lies above the named one
    private static boolean isUncovered(final String name)
    {
        final ScriptSession lastByName = findLastByName(name);
        final int size = ScriptSession.instances.keyList.size();
        // The position comes from the map's index table; a handle missing there gives -1, and the
        // method then returns false.
        final Integer index = (Integer)ScriptSession.instances.indexes.get(lastByName.handle);
        int position;
        if (index != null)
        {
            position = index.intValue();
        }
        else
        {
            position = -1;
        }
        if (position >= 0)
        {
            for (int i = position + 1; i < size; ++i)
            {
                final ScriptSession session;
                if ((session = (ScriptSession)ScriptSession.instances.valueArray()[i]).kind == 1)
                {
                    if (session.persistent)
                    {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * The data is stored before the load starts and stays there until takePending removes it, even
     * if the load fails. The load is always of kind 1, so a missing file becomes a remote request.
     */
    public static int loadWithData(final String name, final Object data)
    {
        ScriptSession.pendingData.put(name, data);
        return loadScript(name, (byte)1);
    }

    public static Object takePending(final String name)
    {
        return ScriptSession.pendingData.remove(name);
    }

    /**
     * Looks the VM up through findByName, so with several sessions of this name the first one's VM
     * is used. Integer arguments pass as their int values; other objects are registered with the
     * VM and passed as the values register returns. Returns -1 when that VM is null.
     */
    public final int callFunction(final String function, final Object[] args)
    {
        final CommandChannel vm;
        if ((vm = findByName(this.name).vm) != null)
        {
            synchronized (vm)
            {
                final int[] argv = new int[args.length];
                for (int i = 0; i < args.length; ++i)
                {
                    if (args[i] instanceof Integer)
                    {
                        argv[i] = ((Integer)args[i]).intValue();
                    }
                    else
                    {
                        argv[i] = vm.register(args[i]);
                    }
                }
                return vm.callByName(function, argv);
            }
        }
        return -1;
    }

    public static ScriptSession findById(final int handle)
    {
        return (ScriptSession)ScriptSession.instances.get(new Integer(handle));
    }

    /**
     * Returns the first match in instance order, the lowest session with that name; findLastByName
     * returns the highest.
     */
    public static ScriptSession findByName(final String name)
    {
        final Object[] values = ScriptSession.instances.valueArray();
        for (int i = 0; i < values.length; ++i)
        {
            if (((ScriptSession)values[i]).name.equals(name))
            {
                return (ScriptSession)values[i];
            }
        }
        return null;
    }

    private static ScriptSession findLastByName(final String name)
    {
        final Object[] values = ScriptSession.instances.valueArray();
        ScriptSession session = null;
        for (int i = 0; i < values.length; ++i)
        {
            if (((ScriptSession)values[i]).name.equals(name))
            {
                session = (ScriptSession)values[i];
            }
        }
        return session;
    }

    public final CommandChannel getVm()
    {
        return this.vm;
    }

    /**
     * Only builds and links the VM; loadInstance runs the init entry (invoke(0)) afterwards. Kind
     * 1 starts persistent, and the handle is taken only after the code has loaded.
     */
    private ScriptSession(final String name, final byte[] code, final byte kind)
    {
        this.widgets = new OrderedMap();
        this.savedPanelBottom = -1000;
        this.localEntries = new Hashtable();
        this.name = name;
        this.kind = kind;
        if (kind == 1)
        {
            this.persistent = true;
        }
        this.vm = new CommandChannel(this);
        this.vm.load(code);
        this.vm.linkModules();
        this.handle = new Integer(ScriptSession.idSource.nextCounter());
        this.enabled = true;
        if ("game_world".equals(this.name))
        {
            ScriptSession.gameWorldHandle = this.handle.intValue();
        }
    }

    /**
     * Returns the new session's handle, or 0 when nothing was loaded yet: the file is missing for
     * kind 0, a remote request was started for kind 1, load failed, or the kind is neither 0 nor
     * 1.
     */
    public static int loadScript(final String name, final byte kind)
    {
        final ScriptSession existing;
        if ((existing = findByName(name)) != null && existing.enabled)
        {
            existing.close();
            existing.destroy();
        }
        // Cached bytes are already decompressed by loadInstance, so this branch skips gunzip.
        final byte[] cached = (byte[]) ScriptSession.cachedBytes.get(name);
        int handle = 0;
        if (cached == null)
        {
            final byte[] packed = GameConfig.resources.load(name + ".etf");
            switch (kind)
            {
                case 0:
                {
                    if (packed != null)
                    {
                        try
                        {
                            handle = loadInstance(name, GameUtil.gunzip(packed), (byte)0);
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                    break;
                }
                case 1:
                {
                    if (packed != null)
                    {
                        try
                        {
                            handle = loadInstance(name, GameUtil.gunzip(packed), (byte)1);
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                        return handle;
                    }
                    // The missing file is requested and timed; only the request that finds
                    // loadState at -1 switches to loading and tells game_world through
                    // LoadEtfStart, so further requests made during the same wait add only their
                    // entry in loadingTimes.
                    Logger.requestFile(name + ".etf");
                    ScriptSession.loadingTimes.put(name, new Long(GameUtil.nowMillis()));
                    if (ScriptSession.loadState == -1)
                    {
                        ScriptSession.loadState = 1;
                        final CommandChannel vm = findByName("game_world").vm;
                        synchronized (vm)
                        {
                            vm.callByName("LoadEtfStart", new int[] { vm.register(name) });
                        }
                    }
                    break;
                }
                default:
                {
                    break;
                }
            }
        }
        else
        {
            switch (kind)
            {
                case 0:
                {
                    try
                    {
                        handle = loadInstance(name, cached, (byte)0);
                    }
                    catch (Exception ex2)
                    {
                        ex2.printStackTrace();
                    }
                    break;
                }
                case 1:
                {
                    try
                    {
                        handle = loadInstance(name, cached, (byte)1);
                    }
                    catch (Exception ex3)
                    {
                        ex3.printStackTrace();
                    }
                    break;
                }
                default:
                {
                    break;
                }
            }
        }
        return handle;
    }

    /**
     * Always builds a kind-1 session from the gzipped code. It tells game_world through
     * LoadEtfEnd1, clears this name's request and may end the loading state.
     */
    public static void loadScriptData(final String name, final byte[] gz)
    {
        int handle = 0;
        try
        {
            handle = loadInstance(name, GameUtil.gunzip(gz), (byte)1);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        // A load that failed still tells game_world, with 0 for the handle, as Host does.
        try
        {
            final ScriptSession gameWorld;
            if ((gameWorld = findByName("game_world")) != null)
            {
                final CommandChannel vm = gameWorld.vm;
                synchronized (vm)
                {
                    vm.callByName("LoadEtfEnd1", new int[] { vm.register(name), handle });
                }
            }
        }
        catch (Exception ex)
        {
        }
        // Removal comes after the game_world notice, and finishLoading then sends LoadEtfEnd only
        // if this was the last outstanding request.
        ScriptSession.loadingTimes.remove(name);
        finishLoading();
    }

    /**
     * LoadEtfEnd takes no arguments, so null is passed as the argument array.
     */
    private static void finishLoading()
    {
        if (ScriptSession.loadingTimes.size() == 0)
        {
            ScriptSession.loadState = -1;
        }
        else
        {
            return;
        }
        final CommandChannel vm;
        synchronized ((vm = findByName("game_world").vm))
        {
            vm.callByName("LoadEtfEnd", null);
        }
    }

    /**
     * Returns the new handle. A CommandChannel with no owner parses the code only to read its
     * dependency names. Each dependency with no session of its name is loaded first from its
     * resource as kind 2, recursively, so it sits lower in the instance order than the script that
     * needs it. Kind-2 sessions get no init call and are skipped by ticks, input and painting.
     */
    private static int loadInstance(final String name, final byte[] code, final byte kind) throws IOException
    {
        if (GameConfig.cachedScripts.containsKey(name))
        {
            ScriptSession.cachedBytes.put(name, code);
        }
        final CommandChannel header = new CommandChannel(null);
        header.parse(code);
        // load the scripts this one depends on first
        for (int i = 0; i < header.dependencies.length; ++i)
        {
            final String dependency = header.dependencies[i];
            if (findByName(dependency) == null)
            {
                loadInstance(dependency, GameUtil.gunzip(GameConfig.resources.load(dependency + ".etf")), (byte)2);
            }
        }
        // The instance is registered only after init and the panel change, so a throwing init
        // leaves no session in instances.
        final ScriptSession session = new ScriptSession(name, code, kind);
        if (kind != 2)
        {
            session.vm.invoke(0);
        }
        // For kind 1, the current view height is saved into savedPanelBottom and the view is
        // expanded to full screen; close() restores it only when the saved value was positive.
        if (kind == 1 && GameWorld.eventHub != null && !session.paused)
        {
            session.savedPanelBottom = GameWorld.eventHub.getRightPanelBottom();
            if (session.savedPanelBottom > 0)
            {
                GameWorld.eventHub.setRightPanelY(GameConfig.screenHeight);
            }
        }
        addInstance(session);
        if (kind == 1)
        {
            // Only kind 1 sends this device signal.
            DeviceService.signal(32);
        }
        return session.handle.intValue();
    }

    /**
     * Ends the highest session with the name at once: the shutdown entry (invoke(5)) runs, the VM
     * is released and the session leaves instances. There is no game_world notice and the
     * session's entries stay in entriesByHandle, unlike destroy.
     */
    public static void closeScript(final String name)
    {
        final ScriptSession session;
        if ((session = findLastByName(name)) != null)
        {
            session.vm.invoke(5);
            session.vm.release();
            ScriptSession.instances.remove(session.handle);
        }
    }

    /**
     * Offers one input packet to each session from the top down. The packet is rewound before each
     * session so every reader starts at its beginning, the VM reads before its pages, and the walk
     * stops as soon as packet.flagged is set. Example: with three live sessions, if the top VM
     * flags the packet its pages and both lower sessions never see it.
     */
    public static void dispatchEvents(final DataPacket packet)
    {
        final Object[] values = ScriptSession.instances.valueArray();
        if (values != null)
        {
            int i = values.length - 1;
            while (i >= 0)
            {
                final ScriptSession session;
                if ((session = (ScriptSession)values[i]).kind != 2 && !session.closed)
                {
                    packet.rewind();
                    session.vm.invoke(2);
                    if (packet.flagged)
                    {
                        return;
                    }
                    session.processElements(2);
                    if (packet.flagged)
                    {
                        return;
                    }
                }
                --i;
            }
        }
    }

    /**
     * First finds the topmost unpaused kind-1 session, then paints from there up so higher
     * sessions draw later. Example: [A kind 0, B kind 1 unpaused, C kind 1 paused] stops at B,
     * paints B after a full-screen fill, then C without a fill; A is not painted. With no unpaused
     * kind-1 session, painting starts at index 0.
     */
    public static void paintAll(final Graphics graphics)
    {
        final int size = ScriptSession.instances.keyList.size();
        int i = size - 1;
        while (i >= 0)
        {
            final ScriptSession session;
            if ((session = (ScriptSession)ScriptSession.instances.valueArray()[i]) == null)
            {
                break;
            }
            if (!session.paused && session.kind == 1)
            {
                break;
            }
            --i;
        }
        int j;
        if ((j = i) < 0)
        {
            j = 0;
        }
        while (j < size)
        {
            final ScriptSession session;
            if ((session = (ScriptSession)ScriptSession.instances.valueArray()[j]).kind == 1)
            {
                if (!session.closed)
                {
                    if (!session.paused)
                    {
                        GameUtil.fillRect(graphics, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                    }
                    if (session.vm != null)
                    {
                        session.vm.invoke(4);
                        session.processElements(4);
                    }
                }
            }
            else if (session.kind == 0)
            {
                session.vm.invoke(4);
            }
            ++j;
        }
    }

    /**
     * Closes every kind-1 session above the target, top-down, and closes the target too only when
     * keepTarget is 0. If the target is not registered, every kind-1 session is closed.
     */
    public static void closeAbove(final ScriptSession target, final int keepTarget)
    {
        final Object[] values = ScriptSession.instances.valueArray();
        if (values != null)
        {
            for (int i = values.length - 1; i >= 0; --i)
            {
                final ScriptSession session;
                if ((session = (ScriptSession)values[i]).equals(target))
                {
                    if (session.kind == 1 && keepTarget == 0)
                    {
                        session.close();
                    }
                    return;
                }
                if (session.kind == 1)
                {
                    session.close();
                }
            }
        }
    }

    /**
     * Uses findByName, so it closes the lowest session with the name, while closeScript ends the
     * highest.
     */
    public static void closeByName(final String name)
    {
        final ScriptSession session;
        if ((session = findByName(name)) != null)
        {
            session.close();
        }
    }

    public static void closeById(final int handle)
    {
        final ScriptSession session;
        if ((session = (ScriptSession)ScriptSession.instances.get(new Integer(handle))) != null)
        {
            session.close();
        }
    }

    /**
     * Only flags the session and restores the saved panel position. updateAll destroys closed
     * sessions in its kind-1 branch only, so a closed kind-0 session stays in instances and keeps
     * painting.
     */
    public final void close()
    {
        this.closed = true;
        if (this.kind == 1 && GameWorld.eventHub != null && !this.paused && this.savedPanelBottom > 0)
        {
            GameWorld.eventHub.setRightPanelY(this.savedPanelBottom);
        }
    }

    /**
     * Returns false while any kind-1 session is unpaused. When countPersistent is true, a paused
     * session that is still persistent also counts as busy.
     */
    public static boolean isIdle(final boolean countPersistent)
    {
        final Object[] values = ScriptSession.instances.valueArray();
        if (values != null)
        {
            for (int i = 0; i < values.length; ++i)
            {
                final ScriptSession session;
                if ((session = (ScriptSession)values[i]).kind == 1)
                {
                    if (session.paused)
                    {
                        if (!countPersistent)
                        {
                            continue;
                        }
                        if (!session.persistent)
                        {
                            continue;
                        }
                    }
                    return false;
                }
            }
        }
        return true;
    }

    public final void setPaused(final boolean paused)
    {
        this.paused = paused;
    }

    public final void setEnabled(final boolean enabled)
    {
        this.enabled = enabled;
    }

    public final boolean isEnabled()
    {
        return this.enabled;
    }

    public final void setPersistent(final boolean persistent)
    {
        this.persistent = persistent;
    }

    /**
     * Runs once, since vm is set to null; the shutdown entry runs before the release. The
     * game_world VM then gets the handle, its registered session, the registered name and the
     * kind. The session's entries leave entriesByHandle only when a game_world session is found;
     * when game_world itself is destroyed it has already left instances, so no notice goes out and
     * its entries stay.
     */
    private void destroy()
    {
        if (this.vm != null)
        {
            this.vm.invoke(5);
            this.vm.release();
            this.vm = null;
            ScriptSession.instances.remove(this.handle);
            final ScriptSession gameWorld;
            if ((gameWorld = findById(ScriptSession.gameWorldHandle)) != null)
            {
                final CommandChannel vm = gameWorld.vm;
                synchronized (vm)
                {
                    vm.callByName("VMGameDestroyNotify", new int[] { this.handle.intValue(), vm.register(gameWorld), vm.register(this.name), this.kind });
                }
                final Enumeration keys = this.localEntries.keys();
                while (keys.hasMoreElements())
                {
                    ScriptSession.entriesByHandle.remove(keys.nextElement());
                }
                this.localEntries.clear();
            }
        }
    }

    public static OrderedMap getInstances()
    {
        return ScriptSession.instances;
    }

    public static int nextHandle()
    {
        return ScriptSession.idSource.nextCounter();
    }

    /**
     * Returns the topmost kind-1 name whether that session is paused or closed, or null when there
     * is none.
     */
    public static String currentName()
    {
        for (int i = ScriptSession.instances.keyList.size() - 1; i >= 0; --i)
        {
            final ScriptSession session;
            if ((session = (ScriptSession)ScriptSession.instances.valueArray()[i]).kind == 1)
            {
                return session.name;
            }
        }
        return null;
    }

    /**
     * Searches sessions from the top and, in each, pages from the top, returning the first active
     * page regardless of position.
     */
    public static Page findFocusedElement()
    {
        final Object[] values = ScriptSession.instances.valueArray();
        for (int i = values.length - 1; i >= 0; --i)
        {
            final ScriptSession session = (ScriptSession)values[i];
            if (session.widgets != null && session.widgets.keyList.size() > 0)
            {
                final Object[] valueArray = session.widgets.valueArray();
                for (int j = valueArray.length - 1; j >= 0; --j)
                {
                    final Page page = (Page)valueArray[j];
                    if (page.active)
                    {
                        return page;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same top-down search, but a page is returned when the point falls in the rectangle built
     * from data[7], data[8], data[5] and data[6]. While Page.dragging is set, the first active
     * page found is returned even with the point outside, so a drag stays with that page.
     */
    public static Page findElementAt(final int x, final int y)
    {
        final Object[] values = ScriptSession.instances.valueArray();
        for (int i = values.length - 1; i >= 0; --i)
        {
            final ScriptSession session = (ScriptSession)values[i];
            if (session.widgets != null && session.widgets.keyList.size() > 0)
            {
                final Object[] valueArray = session.widgets.valueArray();
                for (int j = valueArray.length - 1; j >= 0; --j)
                {
                    final Page page = (Page)valueArray[j];
                    if (page.active)
                    {
                        if (GameUtil.pointInRect(page.data[7], page.data[8], page.data[5], page.data[6], x, y))
                        {
                            return page;
                        }
                        if (Page.dragging)
                        {
                            return page;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * The coordinates choose only the entry inside the topmost active page; they play no part in
     * choosing the page.
     */
    public static GameObject findEntryAtPoint(final int x, final int y)
    {
        final Page focusedElement;
        if ((focusedElement = findFocusedElement()) != null)
        {
            return focusedElement.findAt(x, y);
        }
        return null;
    }

    public static GameObject lookupEntry(final Page page, final int x, final int y)
    {
        if (page != null)
        {
            return page.findDeepestAt(x, y);
        }
        return null;
    }

    /**
     * Looks up the shared table filled by registerEntry, so entries from every live session can be
     * found by their data[29] value.
     */
    public static GameObject getEntry(final int id)
    {
        return (GameObject)ScriptSession.entriesByHandle.get(new Integer(id));
    }
}
