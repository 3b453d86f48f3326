// Stand-in for the framework's document locks: one read/write/update lock per document, held per
// thread and re-entrant; many readers or one writer, and one updater at a time.
package com.tallezo.mathdoc.model;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class WmiModelLock {
    public static final int READ = 0;
    public static final int WRITE = 1;

    /** Locks of models that belong to no document. */
    private static final Map<Object, DocLock> _locks = new WeakHashMap<Object, DocLock>();

    static class DocLock {
        final Map<Thread, Integer> readers = new HashMap<Thread, Integer>();
        Thread writer;
        int writeCount;
        Thread updater;
        int updateCount;

        boolean canRead(Thread t) {
            return writer == null || writer == t;
        }

        boolean canWrite(Thread t) {
            if (writer != null && writer != t) {
                return false;
            }
            for (Thread r : readers.keySet()) {
                if (r != t) {
                    return false;
                }
            }
            return true;
        }

        boolean canUpdate(Thread t) {
            return updater == null || updater == t;
        }
    }

    private static DocLock lockFor(WmiModel model) {
        WmiMathDocumentModel doc = model instanceof WmiMathDocumentModel
                ? (WmiMathDocumentModel) model : model.getDocument();
        if (doc != null) {
            return doc.lock;
        }
        synchronized (_locks) {
            DocLock lock = _locks.get(model);
            if (lock == null) {
                lock = new DocLock();
                _locks.put(model, lock);
            }
            return lock;
        }
    }

    private static boolean await(DocLock lock, int kind, boolean wait) {
        Thread t = Thread.currentThread();
        synchronized (lock) {
            while (!(kind == READ ? lock.canRead(t) : kind == WRITE ? lock.canWrite(t) : lock.canUpdate(t))) {
                if (!wait) {
                    return false;
                }
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            if (kind == READ) {
                lock.readers.merge(t, 1, Integer::sum);
            } else if (kind == WRITE) {
                lock.writer = t;
                lock.writeCount++;
            } else {
                lock.updater = t;
                lock.updateCount++;
            }
            return true;
        }
    }

    public static boolean readLock(WmiModel model, boolean wait) {
        return model != null && await(lockFor(model), READ, wait);
    }

    public static boolean writeLock(WmiModel model, boolean wait) {
        return model != null && await(lockFor(model), WRITE, wait);
    }

    public static boolean updateLock(WmiModel model, boolean wait) {
        return model != null && await(lockFor(model), 2, wait);
    }

    public static void readUnlock(WmiModel model) {
        if (model == null) {
            return;
        }
        DocLock lock = lockFor(model);
        synchronized (lock) {
            Thread t = Thread.currentThread();
            Integer count = lock.readers.get(t);
            if (count != null) {
                if (count > 1) {
                    lock.readers.put(t, count - 1);
                } else {
                    lock.readers.remove(t);
                }
                lock.notifyAll();
            }
        }
    }

    public static void writeUnlock(WmiModel model) {
        if (model == null) {
            return;
        }
        DocLock lock = lockFor(model);
        synchronized (lock) {
            if (lock.writer == Thread.currentThread() && --lock.writeCount == 0) {
                lock.writer = null;
                lock.notifyAll();
            }
        }
    }

    public static void updateUnlock(WmiModel model) {
        if (model == null) {
            return;
        }
        DocLock lock = lockFor(model);
        synchronized (lock) {
            if (lock.updater == Thread.currentThread() && --lock.updateCount == 0) {
                lock.updater = null;
                lock.notifyAll();
            }
        }
    }

    public static boolean ownsWriteLock(WmiModel model) {
        if (model == null) {
            return false;
        }
        DocLock lock = lockFor(model);
        synchronized (lock) {
            return lock.writer == Thread.currentThread();
        }
    }

    public static boolean ownsUpdateLock(WmiModel model) {
        if (model == null) {
            return false;
        }
        DocLock lock = lockFor(model);
        synchronized (lock) {
            return lock.updater == Thread.currentThread();
        }
    }

    /** Whether this thread holds the lock of the type (READ: read or write; WRITE: write). */
    public static boolean hasLock(WmiModel model, int type) {
        if (model == null) {
            return false;
        }
        DocLock lock = lockFor(model);
        synchronized (lock) {
            Thread t = Thread.currentThread();
            boolean write = lock.writer == t;
            return type == WRITE ? write : write || lock.readers.containsKey(t);
        }
    }

    /** No thread is ever barred from reading by this stand-in, so there is nothing to clear. */
    public static void clearReadExclusionThread() {
    }
}
