package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Shared cache of data bundles and the sprites they depend on. Bundles are
 * handed to the requesting actors through a queue drained by dispatchQueued.
 */
public final class ResourceCache {

    // bundle key -> the key itself while loading, then the DataBundle
    private static final Hashtable entries = new Hashtable();
    // resource key -> the key itself while loading, then the Sprite
    private static final Hashtable resources = new Hashtable();
    // bundle key -> actors waiting for it
    private static final Hashtable pendingListeners = new Hashtable();
    // resource key -> bundle keys waiting for it
    private static final Hashtable pendingDeps = new Hashtable();
    // bundle key -> actors that received it
    private static final Hashtable listeners = new Hashtable();
    // resource key -> bundle keys using it
    private static final Hashtable dependents = new Hashtable();
    // delivery queue, drained by dispatchQueued
    private static final Vector queuedResults = new Vector();
    // bundle keys whose cleanup was deferred
    private static final Vector expiredKeys = new Vector();

    public static void flushExpired() {
        synchronized (expiredKeys) {
            int n = expiredKeys.size();
            for (int i = 0; i < n; i++) {
                // Passing a null actor removes no receiver, but the full flag makes the bundle and
                // its unused sprites leave the cache if none remain.
                removeListener(null, (String) expiredKeys.elementAt(i), true);
            }
            expiredKeys.removeAllElements();
        }
    }

    public static void clearAll() {
        entries.clear();
        resources.clear();
        pendingListeners.clear();
        pendingDeps.clear();
        listeners.clear();
        dependents.clear();
        queuedResults.removeAllElements();
        expiredKeys.removeAllElements();
    }

    public static void dispatchQueued() {
        Object[][] pending;
        // The queue is copied and emptied under its lock, so deliveries run without holding it and
        // results queued during delivery wait for the next call.
        synchronized (queuedResults) {
            pending = new Object[queuedResults.size()][];
            queuedResults.copyInto(pending);
            queuedResults.removeAllElements();
        }
        for (int i = 0; i < pending.length; i++) {
            Object[] entry = pending[i];
            Actor viewer = (Actor) entry[0];
            String key = (String) entry[1];
            DataBundle bundle = (DataBundle) entry[2];
            SpriteAnimation anim = new SpriteAnimation(key);
            anim.setFrameSet(bundle);
            // Each actor gets its own SpriteAnimation under the property "vmDataAnimate" followed
            // by the key, before the 10020 command with the key is sent.
            viewer.put(new StringBuffer().append("vmDataAnimate").append(key).toString(), anim);
            viewer.sendCommand(10020, key);
        }
    }

    public static void requestResource(Actor requester, String key) {
        Object existing = entries.get(key);
        if (existing == null) {
            addWaiter(requester, key);
            // The key itself is the in-progress marker; the first requester starts the load, and
            // later requesters are added to the waiter list.
            entries.put(key, key);
            Logger.requestFile(key);
            return;
        }
        if (existing instanceof String
                || (existing instanceof DataBundle && !((DataBundle) existing).ready)) {
            addWaiter(requester, key);
            return;
        }
        if (existing instanceof DataBundle) {
            DataBundle bundle = (DataBundle) existing;
            if (bundle.ready) {
                Vector list = (Vector) listeners.get(key);
                if (list == null) {
                    // A late requester starts the receivers again, so a deferred cleanup keeps the bundle.
                    list = new Vector();
                    listeners.put(key, list);
                }
                list.addElement(requester);
                queueResult(requester, key, bundle);
            }
        }
    }

    /**
     * True while a bundle of that key has been requested and its data has not come yet.
     */
    public static boolean isBundleLoading(String key) {
        return entries.get(key) instanceof String;
    }

    public static boolean isResourcePending(String key) {
        return pendingDeps.get(key) != null;
    }

    /**
     * Parse a bundle and, depending on what is already cached, either request
     * its missing resources or attach the cached sprites directly.
     */
    public static void loadBundle(String key, byte[] data) {
        DataBundle bundle = new DataBundle(null, data);
        // The bundle replaces the key placeholder right away, so requests arriving from now on
        // wait until it is complete.
        entries.put(key, bundle);

        // collect the bundle's resource keys that are not yet loaded
        Vector missing = new Vector();
        for (int i = 0; i < bundle.names.length; i++) {
            // Only keys that the bundle has not already resolved are looked up in the cache.
            if (bundle.sprites[i] == null) {
                missing.addElement(bundle.names[i]);
            }
        }

        String[] resourceKeys = new String[missing.size()];
        missing.copyInto(resourceKeys);
        for (int i = 0; i < resourceKeys.length; i++) {
            Object result = resources.get(resourceKeys[i]);
            if (result == null) {
                // not requested yet: the resource key serves as placeholder
                addDependent(resourceKeys[i], key);
                resources.put(resourceKeys[i], resourceKeys[i]);
                Logger.requestFile(resourceKeys[i]);
            } else if (result instanceof String) {
                // already requested: register as dependent
                addDependent(resourceKeys[i], key);
            } else if (result instanceof Sprite) {
                // already loaded: record this bundle as a user and attach the sprite
                Vector list = (Vector) dependents.get(resourceKeys[i]);
                // A cached Sprite is always put together with a dependents list in
                // provideResource, so this list should not be null here.
                list.addElement(key);
                bundle.bindSprite(resourceKeys[i], (Sprite) result);
                if (bundle.ready) {
                    // Waiters are told once the last missing sprite is attached.
                    notifyWaiters(key, bundle);
                }
            }
        }
        if (resourceKeys.length == 0) {
            // No sprite to wait for: binding nothing marks the bundle ready, and waiters are told.
            bundle.bindSprite(null, null);
            notifyWaiters(key, bundle);
        }
    }

    public static void provideResource(String key, Sprite sprite) {
        Vector waiting = (Vector) pendingDeps.get(key);
        if (waiting != null) {
            // A sprite is stored only if some bundle was waiting for it; otherwise the following
            // lookup finds no dependents and the sprite is dropped.
            resources.put(key, sprite);
            Vector list = (Vector) dependents.get(key);
            // Pending dependents move to the dependents list before the bundles are updated.
            pendingDeps.remove(key);
            if (list == null) {
                list = new Vector();
            }
            for (int i = 0; i < waiting.size(); i++) {
                list.addElement(waiting.elementAt(i));
            }
            dependents.put(key, list);
        }

        Vector affected = (Vector) dependents.get(key);
        if (affected == null) return;

        for (int i = 0; i < affected.size(); i++) {
            String bundleKey = (String) affected.elementAt(i);
            DataBundle bundle = (DataBundle) entries.get(bundleKey);
            bundle.bindSprite(key, sprite);
            if (bundle.ready) {
                notifyWaiters(bundleKey, bundle);
            }
        }
    }

    public static void removeListener(Actor who, String key, boolean full) {
        Object entry = entries.get(key);
        if (entry == null) return;

        if (entry instanceof String || !((DataBundle) entry).ready) {
            // still loading (or waiting for sprites), not yet delivered
            Vector queue = (Vector) pendingListeners.get(key);
            if (queue != null) {
                queue.removeElement(who);
            }
            return;
        }

        String[] resourceKeys = ((DataBundle) entry).names;

        // bundle already delivered: remove this receiver
        Vector receivers = (Vector) listeners.get(key);
        if (receivers == null) {
            receivers = new Vector();
        }

        Vector remaining = new Vector();
        for (int i = 0; i < receivers.size(); i++) {
            Actor receiver = (Actor) receivers.elementAt(i);
            // A receiver is matched by kind and type id, not by object identity; a null who
            // removes none.
            if (who == null || receiver.kind != who.kind || receiver.typeId != who.typeId) {
                remaining.addElement(receiver);
            }
        }
        receivers.removeAllElements();
        for (int i = 0; i < remaining.size(); i++) {
            receivers.addElement(remaining.elementAt(i));
        }
        if (receivers.size() == 0) {
            // no receiver left for this bundle
            listeners.remove(key);
            if (full) {
                // Full cleanup also removes each sprite that no other bundle still uses.
                entries.remove(key);
                for (int i = 0; i < resourceKeys.length; i++) {
                    Vector other = (Vector) dependents.get(resourceKeys[i]);
                    if (other != null) {
                        Vector remainingDeps = new Vector();
                        for (int j = 0; j < other.size(); j++) {
                            String depKey = (String) other.elementAt(j);
                            if (!depKey.equals(key)) {
                                remainingDeps.addElement(depKey);
                            }
                        }
                        other.removeAllElements();
                        for (int j = 0; j < remainingDeps.size(); j++) {
                            other.addElement(remainingDeps.elementAt(j));
                        }
                        if (other.size() == 0) {
                            // resource no longer needed by any bundle
                            resources.remove(resourceKeys[i]);
                            dependents.remove(resourceKeys[i]);
                        }
                    }
                }
            } else {
                // defer cleanup until flushExpired runs
                synchronized (expiredKeys) {
                    // Without full cleanup the key is queued, and flushExpired removes it later.
                    expiredKeys.addElement(key);
                }
            }
        }
    }

    private static void queueResult(Actor who, String key, DataBundle bundle) {
        synchronized (queuedResults) {
            queuedResults.addElement(new Object[] { who, key, bundle });
        }
    }

    private static void notifyWaiters(String key, DataBundle bundle) {
        Vector wanting = (Vector) pendingListeners.get(key);
        if (wanting == null) return;

        Vector registered = (Vector) listeners.get(key);
        pendingListeners.remove(key);
        if (registered == null) {
            registered = new Vector();
        }
        // Waiters join any earlier receivers, and every receiver is queued again, so those already
        // served get the bundle a second time.
        for (int i = 0; i < wanting.size(); i++) {
            registered.addElement(wanting.elementAt(i));
        }
        listeners.put(key, registered);

        for (int i = 0; i < registered.size(); i++) {
            queueResult((Actor) registered.elementAt(i), key, bundle);
        }
    }

    private static void addWaiter(Actor who, String key) {
        Vector list = (Vector) pendingListeners.get(key);
        if (list == null) {
            list = new Vector();
        }
        list.addElement(who);
        pendingListeners.put(key, list);
    }

    private static void addDependent(String key, String dependent) {
        Vector list = (Vector) pendingDeps.get(key);
        if (list == null) {
            list = new Vector();
        }
        list.addElement(dependent);
        pendingDeps.put(key, list);
    }
}
