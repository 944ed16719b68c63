package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ScriptSession
{
    private String name;
    private Integer handle;
    public CommandChannel vm;
    private OrderedMap widgets;
    public static int gameWorldHandle;
    public static byte loadState = -1;
    private static Hashtable loadingTimes = new Hashtable();
    private static Hashtable pendingData = new Hashtable();
    private boolean paused;
    private boolean closed;
    private boolean persistent;
    private int savedPanelBottom;
    private boolean enabled;
    private static OrderedMap instances = new OrderedMap();
    private static GameUtil idSource = new GameUtil();
    private static Hashtable entriesByHandle = new Hashtable();
    private Hashtable localEntries;
    private byte kind;
    private static Hashtable cachedBytes = new Hashtable();

    /**
     * Every VM is released and all static caches are cleared; the game_world handle is left
     * unchanged.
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
     * Sessions named s survive, but the shared references and global entries are kept too.
     */
    public static void clearAllExcept(final String s)
    {
        final Object[] values = instances.valueArray();
        if (values != null)
        {
            for (int i = 0; i < values.length; ++i)
            {
                final ScriptSession s2 = (ScriptSession)values[i];
                if (!s.equals(s2.name))
                {
                    s2.localEntries.clear();
                    s2.vm.release();
                    instances.remove(s2.handle);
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
            final Integer n = new Integer(gameObject.data[29]);
            ScriptSession.entriesByHandle.put(n, gameObject);
            this.localEntries.put(n, gameObject);
        }
    }

    public final void unregisterEntry(final GameObject gameObject)
    {
        if (gameObject != null)
        {
            final Integer n = new Integer(gameObject.data[29]);
            ScriptSession.entriesByHandle.remove(n);
            this.localEntries.remove(n);
        }
    }

    public final String getName()
    {
        return this.name;
    }

    public final Page createElement(final int n, final int[] array, final boolean b, final String s)
    {
        final Page gameScreen = new Page(this, n, array, b, s);
        this.widgets.put(gameScreen, gameScreen);
        gameScreen.active = false;
        return gameScreen;
    }

    public final void detachElement(final Page page)
    {
        this.widgets.remove(page);
        page.removeSelf();
    }

    public static void deactivateElement(final Page page)
    {
        page.active = false;
    }

    public static void addChild(final LayoutContainer layoutContainer, final GameObject gameObject)
    {
        layoutContainer.add(gameObject);
    }

    public static void insertChild(final LayoutContainer layoutContainer, final GameObject gameObject, final int n)
    {
        layoutContainer.insert(gameObject, n);
    }

    public static void removeChild(final LayoutContainer layoutContainer, final GameObject gameObject)
    {
        layoutContainer.remove(gameObject);
    }

    /**
     * Re-inserting the page moves it to the end of the order, making it topmost for dispatch and
     * hit-testing.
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

    public static void setEventHandler(final int event, final Page page, final String handler)
    {
        switch (event)
        {
            case 2:
            {
                page.title = handler;
                break;
            }
            case 3:
            {
                page.text = handler;
                break;
            }
            case 4:
            {
                page.hint = handler;
                break;
            }
            case 1:
            {
                page.tooltip = handler;
                break;
            }
        }
    }

    public static void clearEventHandler(final int event, final Page page)
    {
        switch (event)
        {
            case 2:
            {
                page.title = null;
                break;
            }
            case 3:
            {
                page.text = null;
                break;
            }
            case 4:
            {
                page.hint = null;
                break;
            }
            case 1:
            {
                page.tooltip = null;
                break;
            }
        }
    }

    private void processElements(final int n)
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
                // Input events (n == 2) never stop the scan, so every element receives input;
                // other events stop at the first non-transparent element whose data[20] is
                // non-zero.
                if (n != 2 && !page.transparent && page.data[20] != 0)
                {
                    break;
                }
            }
            // An index of -1 means no opaque element was found, so dispatch starts from the bottom
            // (0); otherwise the opaque element itself is included and everything below it is
            // skipped.
            int n2 = i;
            if (i < 0)
            {
                n2 = 0;
            }
            // Event 3 is dispatched top-down so upper elements are handled first; every other
            // event runs bottom-up from the cut-off, so later-added elements are handled last.
            if (n == 3)
            {
                for (int k = size - 1; k >= n2; --k)
                {
                    final Page element2 = (Page)valueArray[k];
                    this.dispatchElement(element2, n);
                    if (element2.active && Page.dragging)
                    {
                        // An active modal element resets the display idle timer on every event-3
                        // pass.
                        RequestTask.idleTime = 0L;
                    }
                }
                return;
            }
            for (int j = n2; j < size; ++j)
            {
                this.dispatchElement((Page)valueArray[j], n);
            }
        }
    }

    private void dispatchElement(final Page page, final int n)
    {
        if (page == null)
        {
            return;
        }
        if ((n == 1 || n == 3 || n == 4) && !page.active)
        {
            return;
        }
        try
        {
            final boolean busy = this.vm.busy;
            final Vector vector = new Vector();
            final Vector vector2 = new Vector();
            final Vector vector3 = new Vector();
            String s = null;
            int param = 0;
            // argument slots are indexed by event type, starting at 0
            final int slot = n - 1;
            switch (n)
            {
                case 1:
                {
                    s = page.tooltip;
                    param = page.data[18];
                    break;
                }
                case 2:
                {
                    s = page.title;
                    param = page.data[21];
                    break;
                }
                case 3:
                {
                    // Focus dispatch is skipped while the VM is busy unless the page opts out with
                    // ignoreBusy.
                    if (busy && !page.ignoreBusy || !page.active)
                    {
                        return;
                    }
                    s = page.text;
                    param = page.data[19];
                    page.collectTicks(page.parentNode, vector, vector2);
                    page.storeEntries(n, vector, vector2, vector3, slot);
                    break;
                }
                case 4:
                {
                    if (!page.active)
                    {
                        return;
                    }
                    // Deferred pages run their deferred work instead of the paint handler; s stays
                    // null, so no script call follows.
                    if (page.forward)
                    {
                        page.refresh();
                        break;
                    }
                    s = page.hint;
                    param = page.data[20];
                    break;
                }
                default:
                {
                    break;
                }
            }
            // Paint arguments are rebuilt only when the page is marked dirty, and the flag is
            // cleared right away, so later paints reuse the packed arguments until the page is
            // dirtied again.
            if (n == 4 && page.dirty)
            {
                page.collectPending(n, param, vector, vector2, vector3);
                page.storeEntries(n, vector, vector2, vector3, slot);
                page.dirty = false;
            }
            else if (n == 1 || n == 2)
            {
                page.collectPending(n, param, vector, vector2, vector3);
                page.storeEntries(n, vector, vector2, vector3, slot);
            }
            if (s != null)
            {
                final CommandChannel channel = page.owner.vm;
                // With no parameters, the handler gets only the page id (data[33]). With
                // parameters but an empty argument list for this slot, no call is made at all.
                if (page.children.size() == 0)
                {
                    synchronized (channel)
                    {
                        channel.callByName(s, new int[] { page.data[33] });
                    }
                }
                else if (page.pathObjects[slot] != null && page.pathObjects[slot].length > 0)
                {
                    // Non-paint events pass four script arguments plus the count; paint also
                    // passes sortKeys, so the handler signatures differ by event type.
                    if (n != 4)
                    {
                        synchronized (channel)
                        {
                            channel.callByName(s, new int[] { page.data[33], channel.register(page.pathObjects[slot]), channel.register(page.pathTargets[slot]), channel.register(page.pathValues[slot]), page.pathObjects[slot].length });
                            return;
                        }
                    }
                    synchronized (channel)
                    {
                        channel.callByName(s, new int[] { page.data[33], channel.register(page.pathObjects[slot]), channel.register(page.pathTargets[slot]), channel.register(page.pathValues[slot]), channel.register(page.sortKeys), page.pathObjects[slot].length });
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
     * Removing and re-adding under the same handle moves the last session with this name to the
     * top of the ordering.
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
     * Runs once per frame. While a load is pending (loadState 1), sessions are not ticked at all;
     * entries older than 60000 ms are dropped from loadingTimes, and loading finishes once none
     * remain.
     */
    public static void updateAll()
    {
        if (ScriptSession.loadState == 1)
        {
            final Enumeration keys = ScriptSession.loadingTimes.keys();
            final Hashtable loadingTimes = new Hashtable();
            while (keys.hasMoreElements())
            {
                final String nextElement = (String)keys.nextElement();
                final Long n;
                if (GameUtil.nowMillis() - (n = (Long) ScriptSession.loadingTimes.get(nextElement)).longValue() < 60000L)
                {
                    loadingTimes.put(nextElement, n);
                }
            }
            ScriptSession.loadingTimes = loadingTimes;
            finishLoading();
            return;
        }
        final int size;
        if (ScriptSession.loadState != -1 || (size = ScriptSession.instances.keyList.size()) <= 0)
        {
            return;
        }
        // Iterates top to bottom. The value array is re-read on each pass because destroy() can
        // remove instances during the loop.
        for (int i = size - 1; i >= 0; --i)
        {
            final ScriptSession session;
            switch ((session = (ScriptSession)ScriptSession.instances.valueArray()[i]).kind)
            {
                case 0:
                {
                    session.tick();
                    break;
                }
                case 1:
                {
                    // For kind-1 sessions, an exception during tick or event 3 closes the session
                    // instead of propagating, and a closed session is destroyed in the same frame.
                    try
                    {
                        session.tick();
                    }
                    catch (Exception ex2)
                    {
                        session.close();
                    }
                    // Event 3 runs only for the topmost-by-name session that has no persistent
                    // kind-1 session above it.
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
    private static boolean isUncovered(final String s)
    {
        final ScriptSession lastByName = findLastByName(s);
        final int size = ScriptSession.instances.keyList.size();
        final Integer n = (Integer)ScriptSession.instances.indexes.get(lastByName.handle);
        int n2;
        if (n != null)
        {
            n2 = n.intValue();
        }
        else
        {
            n2 = -1;
        }
        if (n2 >= 0)
        {
            for (int i = n2 + 1; i < size; ++i)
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

    public static int loadWithData(final String s, final Object o)
    {
        ScriptSession.pendingData.put(s, o);
        return loadScript(s, (byte)1);
    }

    public static Object takePending(final String s)
    {
        return ScriptSession.pendingData.remove(s);
    }

    /**
     * The VM is looked up by name, so a later session sharing this name does not redirect the
     * call; the first match wins. Integer arguments are passed through as values, and anything
     * else becomes a VM reference.
     */
    public final int callFunction(final String s, final Object[] array)
    {
        final CommandChannel vm;
        if ((vm = findByName(this.name).vm) != null)
        {
            synchronized (vm)
            {
                final int[] array2 = new int[array.length];
                for (int i = 0; i < array.length; ++i)
                {
                    if (array[i] instanceof Integer)
                    {
                        array2[i] = ((Integer)array[i]).intValue();
                    }
                    else
                    {
                        array2[i] = vm.register(array[i]);
                    }
                }
                return vm.callByName(s, array2);
            }
        }
        return -1;
    }

    public static ScriptSession findById(final int n)
    {
        return (ScriptSession)ScriptSession.instances.get(new Integer(n));
    }

    public static ScriptSession findByName(final String anotherString)
    {
        final Object[] values = ScriptSession.instances.valueArray();
        for (int i = 0; i < values.length; ++i)
        {
            if (((ScriptSession)values[i]).name.equals(anotherString))
            {
                return (ScriptSession)values[i];
            }
        }
        return null;
    }

    private static ScriptSession findLastByName(final String anotherString)
    {
        final Object[] values = ScriptSession.instances.valueArray();
        ScriptSession session = null;
        for (int i = 0; i < values.length; ++i)
        {
            if (((ScriptSession)values[i]).name.equals(anotherString))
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
     * Handles come from a shared id source. The session named "game_world" records its handle
     * globally, so later creations with that name overwrite it.
     */
    private ScriptSession(final String name, final byte[] array, final byte kind)
    {
        this.widgets = new OrderedMap();
        this.savedPanelBottom = -1000;
        this.localEntries = new Hashtable();
        this.kind = 0;
        this.name = name;
        this.kind = kind;
        if (kind == 1)
        {
            this.persistent = true;
        }
        this.vm = new CommandChannel(this);
        this.vm.load(array);
        this.vm.linkModules();
        this.handle = new Integer(ScriptSession.idSource.nextCounter());
        this.enabled = true;
        if ("game_world".equals(this.name))
        {
            ScriptSession.gameWorldHandle = this.handle.intValue();
        }
    }

    /**
     * An enabled session with the same name is closed and destroyed before reloading. Cached bytes
     * skip resource loading; cache hits are stored already decompressed, while resource data is
     * gunzipped first.
     */
    public static int loadScript(final String s, final byte b)
    {
        final ScriptSession lastByName;
        if ((lastByName = findByName(s)) != null && lastByName.enabled)
        {
            lastByName.close();
            lastByName.destroy();
        }
        final byte[] array = (byte[]) ScriptSession.cachedBytes.get(s);
        int loadInstance = 0;
        if (array == null)
        {
            final byte[] packed = GameConfig.logger.load(String.valueOf(s) + ".etf");
            switch (b)
            {
                case 0:
                {
                    if (packed != null)
                    {
                        try
                        {
                            loadInstance = loadInstance(s, GameUtil.gunzip(packed), (byte)0);
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                    break;
                }
                // For kind 1, a missing resource starts an asynchronous request and timestamps it.
                // Only the first pending request notifies game_world through LoadEtfStart; the
                // call returns 0 until loadScriptData completes the load.
                case 1:
                {
                    if (packed != null)
                    {
                        try
                        {
                            loadInstance = loadInstance(s, GameUtil.gunzip(packed), (byte)1);
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                        return loadInstance;
                    }
                    Logger.requestFile(String.valueOf(s) + ".etf");
                    ScriptSession.loadingTimes.put(s, new Long(GameUtil.nowMillis()));
                    if (ScriptSession.loadState == -1)
                    {
                        ScriptSession.loadState = 1;
                        final CommandChannel vm = findByName("game_world").vm;
                        synchronized (vm)
                        {
                            vm.callByName("LoadEtfStart", new int[] { vm.register((Object)s) });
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
            switch (b)
            {
                case 0:
                {
                    try
                    {
                        loadInstance = loadInstance(s, array, (byte)0);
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
                        loadInstance = loadInstance(s, array, (byte)1);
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
        return loadInstance;
    }

    public static void loadScriptData(final String p0, final byte[] p1)
    {
        int loadInstance = 0;
        try
        {
            loadInstance = loadInstance(p0, GameUtil.gunzip(p1), (byte)1);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        // A load that failed still tells game_world, with 0 for the handle, as Host does.
        try
        {
            final ScriptSession lastByName;
            if ((lastByName = findByName("game_world")) != null)
            {
                final CommandChannel vm = lastByName.vm;
                synchronized (vm)
                {
                    vm.callByName("LoadEtfEnd1", new int[] { vm.register((Object)p0), loadInstance });
                }
            }
        }
        catch (Exception ex)
        {
        }
        ScriptSession.loadingTimes.remove(p0);
        finishLoading();
    }

    /**
     * LoadEtfEnd is sent only when the last pending load has finished, and loadState returns to
     * idle (-1) at the same moment.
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
            vm.callByName("LoadEtfEnd", (int[])null);
        }
    }

    /**
     * Only scripts listed in cachedScripts keep their decompressed bytes for reuse.
     */
    private static int loadInstance(final String s, final byte[] array, final byte b) throws IOException
    {
        if (GameConfig.cachedScripts.containsKey(s))
        {
            ScriptSession.cachedBytes.put(s, array);
        }
        final CommandChannel commandChannel = new CommandChannel(null);
        commandChannel.parse(array);
        // load the scripts this one depends on first
        for (int i = 0; i < commandChannel.dependencies.length; ++i)
        {
            final String s2 = commandChannel.dependencies[i];
            if (findByName(s2) == null)
            {
                loadInstance(s2, GameUtil.gunzip(GameConfig.logger.load(String.valueOf(s2) + ".etf")), (byte)2);
            }
        }
        final ScriptSession session = new ScriptSession(s, array, b);
        if (b != 2)
        {
            session.vm.invoke(0);
        }
        // For kind 1, the current view height is saved into savedPanelBottom and the view is
        // expanded to full screen; close() restores it only when the saved value was positive.
        if (b == 1 && GameWorld.eventHub != null && !session.paused)
        {
            session.savedPanelBottom = GameWorld.eventHub.getRightPanelBottom();
            if (session.savedPanelBottom > 0)
            {
                GameWorld.eventHub.setRightPanelY(GameConfig.screenHeight);
            }
        }
        // The session becomes visible in instances only after its start event has run.
        addInstance(session);
        if (b == 1)
        {
            DeviceService.signal(32);
        }
        return session.handle.intValue();
    }

    public static void closeScript(final String s)
    {
        final ScriptSession lastByName;
        if ((lastByName = findLastByName(s)) != null)
        {
            lastByName.vm.invoke(5);
            lastByName.vm.release();
            ScriptSession.instances.remove(lastByName.handle);
        }
    }

    /**
     * Input goes top-down through non-kind-2 sessions: first the VM, then its elements. The packet
     * is rewound for each session, and dispatch stops as soon as any handler flags the packet.
     */
    public static void dispatchEvents(final DataPacket dataPacket)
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
                    dataPacket.rewind();
                    session.vm.invoke(2);
                    if (dataPacket.flagged)
                    {
                        return;
                    }
                    session.processElements(2);
                    if (dataPacket.flagged)
                    {
                        return;
                    }
                }
                --i;
            }
        }
    }

    /**
     * Painting starts at the topmost unpaused kind-1 session, so everything beneath it is hidden;
     * each unpaused kind-1 session clears the screen before drawing.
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
        int n;
        if ((n = i) < 0)
        {
            n = 0;
        }
        while (n < size)
        {
            final ScriptSession session2;
            if ((session2 = (ScriptSession)ScriptSession.instances.valueArray()[n]).kind == 1)
            {
                if (!session2.closed)
                {
                    if (!session2.paused)
                    {
                        GameUtil.fillRect(graphics, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                    }
                    if (session2.vm != null)
                    {
                        session2.vm.invoke(4);
                        session2.processElements(4);
                    }
                }
            }
            else if (session2.kind == 0)
            {
                session2.vm.invoke(4);
            }
            ++n;
        }
    }

    /**
     * Closes every kind-1 session above the target, top-down, and closes the target too only when
     * n is 0. If the target is not registered, every kind-1 session is closed.
     */
    public static void closeAbove(final ScriptSession target, final int n)
    {
        final Object[] values = ScriptSession.instances.valueArray();
        if (values != null)
        {
            for (int i = values.length - 1; i >= 0; --i)
            {
                final ScriptSession session;
                if ((session = (ScriptSession)values[i]).equals(target))
                {
                    if (session.kind == 1 && n == 0)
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

    public static void closeByName(final String s)
    {
        final ScriptSession lastByName;
        if ((lastByName = findByName(s)) != null)
        {
            lastByName.close();
        }
    }

    public static void closeById(final int n)
    {
        final ScriptSession session;
        if ((session = (ScriptSession)ScriptSession.instances.get(new Integer(n))) != null)
        {
            session.close();
        }
    }

    /**
     * This only marks the session closed; updateAll or loadScript destroys it later.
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
     * Returns false while any kind-1 session is unpaused. When b is true, a paused session that is
     * still persistent also counts as busy.
     */
    public static boolean isIdle(final boolean b)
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
                        if (!b)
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
     * The vm null check makes repeated calls harmless. Global entries are dropped only if a
     * game_world session still exists, after it has been notified with this session's handle, name
     * and kind.
     */
    private void destroy()
    {
        if (this.vm != null)
        {
            this.vm.invoke(5);
            this.vm.release();
            this.vm = null;
            ScriptSession.instances.remove(this.handle);
            final ScriptSession byId;
            if ((byId = findById(ScriptSession.gameWorldHandle)) != null)
            {
                final CommandChannel vm = byId.vm;
                synchronized (vm)
                {
                    vm.callByName("VMGameDestroyNotify", new int[] { this.handle.intValue(), vm.register(byId), vm.register((Object)this.name), this.kind });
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
                    final Page gameScreen = (Page)valueArray[j];
                    if (gameScreen.active)
                    {
                        return gameScreen;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The first active page under the point wins, top-down; an active modal page also wins even
     * when the point misses it, so it blocks everything beneath it.
     */
    public static Page findElementAt(final int n, final int n2)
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
                    final Page gameScreen = (Page)valueArray[j];
                    if (gameScreen.active)
                    {
                        if (GameUtil.pointInRect(gameScreen.data[7], gameScreen.data[8], gameScreen.data[5], gameScreen.data[6], n, n2))
                        {
                            return gameScreen;
                        }
                        if (Page.dragging)
                        {
                            return gameScreen;
                        }
                    }
                }
            }
        }
        return null;
    }

    public static GameObject findEntryAtPoint(final int n, final int n2)
    {
        final Page focusedElement;
        if ((focusedElement = findFocusedElement()) != null)
        {
            return focusedElement.findAt(n, n2);
        }
        return null;
    }

    public static GameObject lookupEntry(final Page page, final int n, final int n2)
    {
        if (page != null)
        {
            return page.findDeepestAt(n, n2);
        }
        return null;
    }

    public static GameObject getEntry(final int i)
    {
        return (GameObject)ScriptSession.entriesByHandle.get(new Integer(i));
    }
}
