// Stand-in for Firebase Realtime Database's client and server: the one in-memory tree of this
// process, its writes (set, multi-path update, transaction, ServerValue.TIMESTAMP), push keys,
// the ordering and ranges of queries, and the value and child events of the listeners. Every
// callback and completion is posted to the main looper, as Firebase's are.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

/**
 * No write or read is ever refused, since no rules are checked: completion listeners and
 * transactions always get a null error and no listener's onCancelled is ever called, while
 * Firebase reports a DatabaseError when its security rules deny an operation.
 */
final class LocalDatabase {

    /** Firebase's key order: keys that are 32-bit integers first, by value, then the others as strings. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer intA = intKey(a), intB = intKey(b);
            if (intA != null && intB != null) return intA.compareTo(intB);
            if (intA != null) return -1;
            if (intB != null) return 1;
            return a.compareTo(b);
        }
    };

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    /** null, a leaf (String, Boolean, Long, Double) or a TreeMap in KEY_ORDER; never changed once stored. */
    private Object root;
    private final List<Registration> registrations = new ArrayList<>();
    private final Random random = new Random();
    private long lastPushTime = -1;
    private final int[] lastPushRandom = new int[12];

    private static final class Registration {
        final Query query;
        final Object listener;
        volatile boolean active = true;

        Registration(Query query, Object listener) {
            this.query = query;
            this.listener = listener;
        }
    }

    synchronized void reset() {
        root = null;
        for (Registration registration : registrations) registration.active = false;
        registrations.clear();
    }

    /*----------------------------------- paths and nodes ---------------------------------------*/

    static String join(String path, String child) {
        StringBuilder out = new StringBuilder(path);
        for (String segment : child.split("/")) {
            if (segment.isEmpty()) continue;
            if (out.length() > 0) out.append('/');
            out.append(segment);
        }
        return out.toString();
    }

    static Object nodeAt(Object node, String path) {
        for (String segment : path.split("/")) {
            if (segment.isEmpty()) continue;
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(segment);
        }
        return node;
    }

    private static boolean related(String a, String b) {
        return a.isEmpty() || b.isEmpty() || a.equals(b) || a.startsWith(b + "/") || b.startsWith(a + "/");
    }

    /** The integer value of a key such as "14" or "-3", or null for any other key. */
    static Integer intKey(String key) {
        int length = key.length();
        int start = key.startsWith("-") ? 1 : 0;
        if (length == start || length > 11 || (key.charAt(start) == '0' && length > start + 1) || key.equals("-0")) return null;
        for (int i = start; i < length; i++) {
            if (key.charAt(i) < '0' || key.charAt(i) > '9') return null;
        }
        long value = Long.parseLong(key);
        return value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE ? (int) value : null;
    }

    /** Returns node with value put at the path, copying the maps on the way; empty maps go away. */
    @SuppressWarnings("unchecked")
    private static Object put(Object node, String[] segments, int index, Object value) {
        if (index == segments.length) return value;
        TreeMap<String, Object> map = node instanceof Map
                ? new TreeMap<>((TreeMap<String, Object>) node) : new TreeMap<String, Object>(KEY_ORDER);
        Object child = put(map.get(segments[index]), segments, index + 1, value);
        if (child == null) {
            map.remove(segments[index]);
        } else {
            map.put(segments[index], child);
        }
        return map.isEmpty() ? null : map;
    }

    synchronized Object get(String path) {
        return nodeAt(root, path);
    }

    /*----------------------------------- writes ------------------------------------------------*/

    synchronized String pushKey() {
        long now = System.currentTimeMillis();
        if (now == lastPushTime) {
            int i = lastPushRandom.length - 1;
            while (i >= 0 && lastPushRandom[i] == 63) lastPushRandom[i--] = 0;
            if (i >= 0) lastPushRandom[i]++;
        } else {
            lastPushTime = now;
            for (int i = 0; i < lastPushRandom.length; i++) lastPushRandom[i] = random.nextInt(64);
        }
        char[] key = new char[20];
        for (int i = 7; i >= 0; i--) {
            key[i] = PUSH_CHARS.charAt((int) (now % 64));
            now /= 64;
        }
        for (int i = 0; i < lastPushRandom.length; i++) key[8 + i] = PUSH_CHARS.charAt(lastPushRandom[i]);
        return new String(key);
    }

    /**
     * Writes each value (null removes) at its path, all at once; the listeners hear of it once,
     * then the completion listener and the task complete.
     */
    Task<Void> write(final DatabaseReference ref, Map<String, Object> values, final DatabaseReference.CompletionListener listener) {
        // One clock reading of this device serves every ServerValue.TIMESTAMP in the write, so
        // listeners hear a single value; Firebase's listeners first get a locally estimated time
        // and later the server's own time.
        long now = System.currentTimeMillis();
        Map<String, Object> plain = new LinkedHashMap<>();
        // Keys and paths are not checked here, whereas Firebase throws a DatabaseException for a
        // path or key holding '.', '#', '$', '[' or ']'.
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            plain.put(entry.getKey(), ValueMapper.toPlain(entry.getValue(), now));
        }
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        synchronized (this) {
            apply(plain);
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onComplete(null, ref);
                // The completion comes right after the write's events, with no server
                // acknowledgement to wait for as in Firebase.
                source.setResult(null);
            }
        });
        return source.getTask();
    }

    void transaction(final DatabaseReference ref, final Transaction.Handler handler) {
        post(new Runnable() {
            @Override
            public void run() {
                final boolean committed;
                final DataSnapshot snapshot;
                synchronized (LocalDatabase.this) {
                    // doTransaction runs just once, on the main looper, with the stored value, and
                    // a null Result counts as aborted; Firebase calls it on a background thread,
                    // possibly several times, starting from its locally cached value, and aborts
                    // through Transaction.abort().
                    Transaction.Result result = handler.doTransaction(new MutableData(ValueMapper.toJava(get(ref.path))));
                    committed = result != null;
                    if (committed) {
                        apply(Collections.singletonMap(ref.path, ValueMapper.toPlain(result.value, System.currentTimeMillis())));
                    }
                    snapshot = new DataSnapshot(ref, get(ref.path), null);
                }
                post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onComplete(null, committed, snapshot);
                    }
                });
            }
        });
    }

    private void apply(Map<String, Object> plain) {
        Object before = root;
        for (Map.Entry<String, Object> entry : plain.entrySet()) {
            String path = join("", entry.getKey());
            root = put(root, path.isEmpty() ? new String[0] : path.split("/"), 0, entry.getValue());
        }
        dispatch(before, root, plain.keySet());
    }

    /*----------------------------------- queries -----------------------------------------------*/

    /** What a query sees at its location: the node, or only the children within its range. */
    static Object view(Object root, Query query) {
        Object node = nodeAt(root, query.path);
        if (query.start == null && query.end == null) return node;
        if (!(node instanceof Map)) return null;
        TreeMap<String, Object> out = new TreeMap<>(KEY_ORDER);
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
            String key = (String) entry.getKey();
            if (query.start != null && compare(query, key, entry.getValue(), query.start) < 0) continue;
            if (query.end != null && compare(query, key, entry.getValue(), query.end) > 0) continue;
            out.put(key, entry.getValue());
        }
        return out.isEmpty() ? null : out;
    }

    private static int compare(Query query, String key, Object node, String bound) {
        if (query.orderPath != null) return compareValues(nodeAt(node, query.orderPath), bound);
        return KEY_ORDER.compare(key, bound);
    }

    /** The child keys of a node in the query's order (key order when the query is null). */
    static List<String> orderedKeys(final Object node, final Query query) {
        if (!(node instanceof Map)) return Collections.emptyList();
        List<String> keys = new ArrayList<>(((Map<String, ?>) node).keySet());
        if (query != null && query.orderPath != null) {
            Collections.sort(keys, new Comparator<String>() {
                @Override
                public int compare(String a, String b) {
                    Map<?, ?> map = (Map<?, ?>) node;
                    int byValue = compareValues(nodeAt(map.get(a), query.orderPath), nodeAt(map.get(b), query.orderPath));
                    return byValue != 0 ? byValue : KEY_ORDER.compare(a, b);
                }
            });
        }
        return keys;
    }

    /** Firebase's value order: null, false, true, numbers, strings, then objects. */
    private static int compareValues(Object a, Object b) {
        int rank = rank(a) - rank(b);
        if (rank != 0) return rank;
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return (Boolean) value ? 2 : 1;
        if (value instanceof Number) return 3;
        return value instanceof String ? 4 : 5;
    }

    /*----------------------------------- listeners ---------------------------------------------*/

    synchronized void addListener(final Query query, final Object listener) {
        final Registration registration = new Registration(query, listener);
        registrations.add(registration);
        final Object current = view(root, query);
        post(new Runnable() {
            @Override
            public void run() {
                if (listener instanceof ChildEventListener) {
                    String previous = null;
                    for (String key : orderedKeys(current, query)) {
                        if (!registration.active) return;
                        ((ChildEventListener) listener).onChildAdded(childSnapshot(query, current, key), previous);
                        previous = key;
                    }
                } else if (registration.active) {
                    ((ValueEventListener) listener).onDataChange(new DataSnapshot(query.getRef(), current, query));
                }
            }
        });
    }

    synchronized void addSingleListener(final Query query, final ValueEventListener listener) {
        final DataSnapshot snapshot = new DataSnapshot(query.getRef(), view(root, query), query);
        post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    synchronized void removeListener(Query query, Object listener) {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            Registration registration = registrations.get(i);
            if (registration.listener == listener && registration.query.path.equals(query.path)) {
                registration.active = false;
                registrations.remove(i);
            }
        }
    }

    private static DataSnapshot childSnapshot(Query query, Object node, String key) {
        return new DataSnapshot(query.getRef().child(key), ((Map<?, ?>) node).get(key), null);
    }

    /** Posts the events of one write: every child event (removed, added, moved, changed), then the values. */
    private void dispatch(Object before, Object after, Collection<String> paths) {
        final List<Runnable> events = new ArrayList<>();
        List<Runnable> valueEvents = new ArrayList<>();
        for (final Registration registration : registrations) {
            boolean touched = false;
            for (String path : paths) touched |= related(registration.query.path, join("", path));
            if (!touched) continue;
            final Query query = registration.query;
            final Object old = view(before, query), now = view(after, query);
            if (old == null ? now == null : old.equals(now)) continue;
            if (registration.listener instanceof ValueEventListener) {
                final ValueEventListener listener = (ValueEventListener) registration.listener;
                valueEvents.add(new Runnable() {
                    @Override
                    public void run() {
                        if (registration.active) listener.onDataChange(new DataSnapshot(query.getRef(), now, query));
                    }
                });
            } else {
                childEvents(registration, old, now, events);
            }
        }
        events.addAll(valueEvents);
        if (events.isEmpty()) return;
        post(new Runnable() {
            @Override
            public void run() {
                for (Runnable event : events) event.run();
            }
        });
    }

    private static void childEvents(final Registration registration, final Object old, final Object now, List<Runnable> out) {
        final ChildEventListener listener = (ChildEventListener) registration.listener;
        final Query query = registration.query;
        List<String> oldKeys = orderedKeys(old, query), newKeys = orderedKeys(now, query);
        Set<String> oldSet = new HashSet<>(oldKeys), newSet = new HashSet<>(newKeys);
        List<String> oldCommon = new ArrayList<>(), newCommon = new ArrayList<>();
        List<Runnable> removed = new ArrayList<>(), added = new ArrayList<>(), moved = new ArrayList<>(), changed = new ArrayList<>();
        for (final String key : oldKeys) {
            if (newSet.contains(key)) {
                oldCommon.add(key);
            } else {
                removed.add(new Runnable() {
                    @Override
                    public void run() {
                        if (registration.active) listener.onChildRemoved(childSnapshot(query, old, key));
                    }
                });
            }
        }
        for (int i = 0; i < newKeys.size(); i++) {
            final String key = newKeys.get(i);
            final String previous = i == 0 ? null : newKeys.get(i - 1);
            if (!oldSet.contains(key)) {
                added.add(new Runnable() {
                    @Override
                    public void run() {
                        if (registration.active) listener.onChildAdded(childSnapshot(query, now, key), previous);
                    }
                });
                continue;
            }
            newCommon.add(key);
            if (((Map<?, ?>) old).get(key).equals(((Map<?, ?>) now).get(key))) continue;
            int oldIndex = oldCommon.indexOf(key), newIndex = newCommon.size() - 1;
            String oldBefore = oldIndex == 0 ? null : oldCommon.get(oldIndex - 1);
            String newBefore = newIndex == 0 ? null : newCommon.get(newIndex - 1);
            if (oldBefore == null ? newBefore != null : !oldBefore.equals(newBefore)) {
                moved.add(new Runnable() {
                    @Override
                    public void run() {
                        if (registration.active) listener.onChildMoved(childSnapshot(query, now, key), previous);
                    }
                });
            }
            changed.add(new Runnable() {
                @Override
                public void run() {
                    if (registration.active) listener.onChildChanged(childSnapshot(query, now, key), previous);
                }
            });
        }
        out.addAll(removed);
        out.addAll(added);
        out.addAll(moved);
        out.addAll(changed);
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
