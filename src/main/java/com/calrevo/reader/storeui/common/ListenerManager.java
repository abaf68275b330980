package com.calrevo.reader.storeui.common;

import java.util.LinkedHashSet;

/**
 * The ListenerManager class is a generic listener manager that allows any number of listeners
 * to be registered with and unregistered from a set.
 */
public class ListenerManager<L> {

    //-- Begin member data --------------------------------------------------------------------

    /**
     * The LinkedHashSet storing the listeners added with this ListenerManager
     */
    private LinkedHashSet<L> mListenerSet;

    //-- End member data ----------------------------------------------------------------------

    //-- Begin constructor/destructor ---------------------------------------------------------

    /**
     * Creates a new ListenerManager object.
     */
    public ListenerManager() {
        // The set gives registration order for iteration and rejects duplicates by
        // equals()/hashCode(). Nothing here is synchronized.
        mListenerSet = new LinkedHashSet<>();
    }
    //-- End constructor/destructor -----------------------------------------------------------

    //-- Begin public interface methods -------------------------------------------------------

    /**
     * The RuntimeException thrown when an attempt is made to register the same listener more
     * than once.
     */
    public static class DuplicateListenerException extends RuntimeException {
        public DuplicateListenerException(String message) {
            super(message);
        }

        public DuplicateListenerException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Registers the specified listener by placing it into this ListenerManager's listener set,
     * throwing a {@link DuplicateListenerException} and not registering the listener if the
     * listener has already been registered.
     *
     * @param listener the listener to register.
     */
    public void registerListener(L listener) throws DuplicateListenerException {
        // If the specified listener is already registered, the call to add() will return false,
        // so in that case we want to throw a DuplicateListenerException.
        if (!mListenerSet.add(listener))
            throw new DuplicateListenerException("Listener \"" + listener.toString() +
                "\" already registered with ListenerManager");
    }

    /**
     * An interface representing an object that can be used to unregister a previously
     * registered listener without needing to keep a reference to the listener itself.
     */
    public interface ListenerHandle {
        /**
         * Unregisters the listener that this handle is bound to.
         */
        void unregisterListener();
    }

    /**
     * Registers the specified listener by placing it into this ListenerManager's listener set
     * and returns a {@link ListenerHandle} that can be used to unregister the listener, throwing a
     * {@link DuplicateListenerException} and not registering the listener if the
     * listener has already been registered.
     * <p>
     * Calling {@link ListenerHandle#unregisterListener()} on the returned handle is equivalent to
     * calling {@link #unregisterListener(L)} with the specified listener.
     *
     * @param listener the listener to register.
     * @return a listener handle for the newly registered listener that is bound to the specified
     * listener.
     */
    public ListenerHandle registerListenerAndGetHandle(L listener)
            throws DuplicateListenerException {
        // Registers first, so a duplicate throws before any handle is created.
        registerListener(listener);

        return new InternalListenerHandle(listener);
    }

    /**
     * A private {@link ListenerHandle} object that provides a way of unregistering a listener
     * that was previously added via {@link #registerListenerAndGetHandle(L)} by referring to
     * that listener directly.
     */
    private class InternalListenerHandle implements ListenerHandle {
        /**
         * The listener that this InternalListenerHandle object is bound to.
         */
        private L mListener;

        /**
         * Creates a new InternalListenerHandle object.
         *
         * @param listener the listener that this InternalListenerHandle object is bound to.
         */
        public InternalListenerHandle(L listener) {
            // Holds a strong reference, so the listener cannot be collected while the handle
            // exists and has not been used.
            mListener = listener;
        }

        @Override
        public void unregisterListener() {
            // A second call passes the null left below. remove(null) then returns false, and
            // building the exception message calls toString() on null, which throws
            // NullPointerException.
            ListenerManager.this.unregisterListener(mListener);

            // Invalidate this InternalListenerHandle object by removing the reference to the
            // listener it was previously bound to.
            mListener = null;
        }
    }

    /**
     * The RuntimeException thrown when an attempt is made to unregister a non-existent listener.
     */
    public static class NonExistentListenerException extends RuntimeException {
        public NonExistentListenerException(String message) {
            super(message);
        }

        public NonExistentListenerException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Unregisters the specified listener from this ListenerManager by removing it from the
     * listener set, throwing a {@link NonExistentListenerException} if the listener is not
     * registered with this ListenerManager.
     *
     * @param listener the listener to unregister from this ListenerManager.
     */
    public void unregisterListener(L listener) throws NonExistentListenerException {
        // If the specified listener is not already registered, the call to remove() will return
        // false, so in that case we want to throw a NonExistentListenerException.
        if (!mListenerSet.remove(listener))
            throw new NonExistentListenerException("Listener \"" + listener.toString() +
                    "\" not registered with ListenerManager");
    }

    /**
     * Returns an {@link Iterable} object for iterating through all of the listeners in this
     * ListenerManager in the order in which they were registered.
     * <p>
     * The returned object is the underlying {@link LinkedHashSet}, so registering or
     * unregistering listeners while iterating over it is not allowed.
     *
     * @return an {@link Iterable} object for iterating through all of the listeners in this
     * ListenerManager.
     */
    public Iterable<L> getListenerIterable() {
        // This is the live set. Registering or unregistering during iteration makes its fail-fast
        // iterator throw ConcurrentModificationException, and callers can also cast the result
        // back to modify it.
        return mListenerSet;
    }

    //-- End public interface methods ---------------------------------------------------------
}
