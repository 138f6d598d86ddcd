/*
 * Derives the operator information area state on demand from the screen buffer, input processor
 * and telnet state machine, caching none of it. That state covers insert mode, the field type at
 * the cursor, connection loss and an input-inhibited code. An override set through
 * setInputInhibited replaces the derived inhibit code. Changes to the override, and the input
 * processor's lock changes, are pushed to two listener lists. The wait methods poll the same
 * getters until a condition holds or the timeout passes.
 */
package haus.nightmare.lib3270j.ecl;

import haus.nightmare.lib3270j.input.InputProcessor;
import haus.nightmare.lib3270j.protocol.DS3270Constants;
import haus.nightmare.lib3270j.screen.ExtendedAttribute;
import haus.nightmare.lib3270j.screen.ScreenBuffer;
import haus.nightmare.lib3270j.telnet.TelnetFSM;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ECLOIA implements ECLConstants {

    public interface ECLOIANotify {
        void onOIAChanged(ECLOIA oia);
    }

    private final ScreenBuffer screen;
    private final InputProcessor inputProcessor;
    private final TelnetFSM fsm;
    /**
     * The ECLOIANotify list is a plain list guarded by this object's lock. ECLOIAListener
     * registration is unsynchronised and relies on the copy-on-write list, which notification
     * iterates without copying.
     */
    private final List<ECLOIANotify> listeners = new ArrayList<>();
    private final List<ECLOIAListener> oiaListeners = new CopyOnWriteArrayList<>();

    public ECLOIA(final ScreenBuffer screen, final InputProcessor inputProcessor, final TelnetFSM fsm) {
        this.screen = screen;
        this.inputProcessor = inputProcessor;
        this.fsm = fsm;
        if (inputProcessor != null) {
            // Every lock change is reported as EVENT_UPDATE, which notifyOIAChanged routes to
            // oiaLockStateChanged.
            inputProcessor.setLockStateListener(locked -> notifyOIAChanged(ECLOIAEvent.EVENT_UPDATE));
        }
    }

    public synchronized void registerOIAEvent(final ECLOIANotify notify) {
        if (notify != null && !listeners.contains(notify)) {
            listeners.add(notify);
        }
    }

    public synchronized void unregisterOIAEvent(final ECLOIANotify notify) {
        listeners.remove(notify);
    }

    public void RegisterOIAEvent(final ECLOIAListener listener) {
        if (listener != null && !oiaListeners.contains(listener)) {
            oiaListeners.add(listener);
        }
    }

    public void UnregisterOIAEvent(final ECLOIAListener listener) {
        oiaListeners.remove(listener);
    }

    public void registerOIAListener(final ECLOIAListener listener) { RegisterOIAEvent(listener); }

    public void unregisterOIAListener(final ECLOIAListener listener) { UnregisterOIAEvent(listener); }

    /**
     * Listeners run on the calling thread while it holds this object's monitor. The event is built
     * once, after the ECLOIANotify callbacks, so every ECLOIAListener sees the same snapshot. An
     * exception from one listener is swallowed so that the rest still run.
     */
    private synchronized void notifyOIAChanged(final int eventType) {
        // A copy, so a listener may register or unregister from its callback.
        for (final ECLOIANotify notify : new ArrayList<>(listeners)) {
            try { notify.onOIAChanged(this); } catch (final Exception ignored) {}
        }
        final ECLOIAEvent event = new ECLOIAEvent(this,
                eventType,
                getInputInhibited(),
                getAlphanumericType(),
                isInsertMode(),
                getStatusString());
        for (final ECLOIAListener listener : oiaListeners) {
            try {
                listener.oiaChanged(event);
                // A change of the inhibit override goes to oiaInhibited, the input processor's
                // lock changes to oiaLockStateChanged.
                if (eventType == ECLOIAEvent.EVENT_INPUT_INHIBITED) {
                    listener.oiaInhibited(event);
                } else {
                    listener.oiaLockStateChanged(event);
                }
            } catch (final Exception ignored) {}
        }
    }

    public boolean isInsertMode() {
        return inputProcessor != null && inputProcessor.isInsertMode();
    }
    public boolean IsInsertMode() { return isInsertMode(); }

    public boolean isNumeric() {
        if (screen == null || !screen.isFormatted()) return false;

        // The & 0xFF keeps the attribute in 0..255 before the numeric test.
        final int fieldAttribute = screen.getFieldAttributeAt(screen.getCursorAddress()) & 0xFF;
        return DS3270Constants.faIsNumeric(fieldAttribute);
    }
    public boolean IsNumeric() { return isNumeric(); }

    /**
     * An unformatted or null screen makes isNumeric false, so it counts as alphanumeric here.
     */
    public boolean isAlphanumeric() { return !isNumeric(); }
    public boolean IsAlphanumeric () { return isAlphanumeric();}

    public boolean isDBCS() {
        return getAlphanumericType() == 2;
    }
    public boolean IsDBCS() { return isDBCS(); }

    public boolean isMessageWaiting() {
        return false;
    }
    public boolean IsMessageWaiting() { return isMessageWaiting(); }

    public boolean isCommError() {
        // A missing state machine or connection state counts as no error; only a known
        // disconnected state reports one.
        return fsm != null && fsm.getConnectionState() != null && !fsm.getConnectionState().isConnected();
    }
    public boolean IsCommError() { return isCommError(); }

    /**
     * -1 means no override. Any value of 0 or more is returned as is by getInputInhibited, so 0
     * reports input available even with a locked keyboard or a dropped link. Setting -1 again
     * restores the derived value. The field is volatile because getInputInhibited reads it without
     * the lock.
     */
    private volatile int inhibitOverride = -1;

    public synchronized void setInputInhibited(final int value) {
        // Repeating the current value fires no event.
        if (inhibitOverride != value) {
            inhibitOverride = value;
            notifyOIAChanged(ECLOIAEvent.EVENT_INPUT_INHIBITED);
        }
    }

    public void SetInputInhibited(final int value) { setInputInhibited(value); }

    public int getAlphanumericType() {
        if (screen == null || !screen.isFormatted()) return 0;

        final int cursorAddr = screen.getCursorAddress();
        final ExtendedAttribute cell = screen.getCell(cursorAddr);
        // The cs and db checks come first, so such a cell reports 2 even inside a numeric field.
        if (cell != null && (cell.cs == 3 || cell.db != 0)) return 2;

        final int fieldAttribute = screen.getFieldAttributeAt(cursorAddr) & 0xFF;
        if (DS3270Constants.faIsNumeric(fieldAttribute)) return 1;
        return 0;
    }
    public int GetAlphanumericType() { return getAlphanumericType(); }

    public String getAlphanumericTypeString() {
        switch (getAlphanumericType()) {
            case 1: return "N";
            case 2: return "D";
            default: return "A";
        }
    }
    public String GetAlphanumericTypeString() { return getAlphanumericTypeString(); }

    public boolean isXSystem() {
        return getInputInhibited() == 1;
    }
    public boolean IsXSystem() { return isXSystem(); }

    public boolean isXProt() {
        return getInputInhibited() == 3;
    }
    public boolean IsXProt() { return isXProt(); }

    public boolean isXNum() {
        return getInputInhibited() == 2;
    }
    public boolean IsXNum() { return isXNum(); }

    public boolean isXWait() {
        // X-WAIT has no code of its own and mirrors code 1.
        return isXSystem();
    }
    public boolean IsXWait() { return isXWait(); }

    public boolean isXInsert() {
        return isInsertMode();
    }
    public boolean IsXInsert() { return isXInsert(); }

    public boolean isXComm() {
        // This is true on a dropped connection whatever the override holds, so it can differ from
        // getStatusString while an override is set.
        return isCommError() || getInputInhibited() == 5;
    }
    public boolean IsXComm() { return isXComm(); }

    public boolean isXOverflow() {
        return getInputInhibited() == 4;
    }
    public boolean IsXOverflow() { return isXOverflow(); }

    public boolean isXOperatorDue() {
        return getInputInhibited() == 6;
    }
    public boolean IsXOperatorDue() { return isXOperatorDue(); }

    public String getStatusString() {
        // Codes 2, 3, 4 and 6 can only come from the override, because getInputInhibited derives
        // only 0, 1 and 5. Any other value, such as 0 or an override of 7, falls through to the
        // insert-mode or READY text.
        switch (getInputInhibited()) {
            case 1: return "X-SYSTEM";
            case 2: return "X-NUM";
            case 3: return "X-PROT";
            case 4: return "X-OVERFLOW";
            case 5: return "X-COMM";
            case 6: return "X-OP";
            default: return isInsertMode() ? "X-INSERT" : "READY";
        }
    }
    public String GetStatusString() { return getStatusString(); }

    public int getInputInhibited() {
        // Precedence is the override, then a lost connection (5), then a locked keyboard (1), else
        // 0; for example, a locked keyboard on a dropped connection reports 5.
        if (inhibitOverride >= 0) return inhibitOverride;
        if (isCommError()) return 5;
        if (inputProcessor != null && inputProcessor.isKeyboardLocked()) return 1;
        return 0;
    }
    public int GetInputInhibited() { return getInputInhibited(); }

    public int getInputInhibitedType() {
        return getInputInhibited();
    }

    public int GetInputInhibitedType() {
        return getInputInhibited();
    }

    // -----------------------------------------------------------------------
    // Wait helpers — poll until state changes or timeout expires.
    // Return true if condition was met before timeout, false if timed out.
    // -----------------------------------------------------------------------

    public boolean waitForInput(final long timeoutMs) {
        // Polls every 20 ms. A timeout of 0 or less skips the loop and leaves only the check after
        // it, which also catches a change during the last sleep. An interrupt restores the
        // thread's flag and returns false.
        final long startTime = System.currentTimeMillis();
        while (System.currentTimeMillis() - startTime < timeoutMs) {
            if (getInputInhibited() == 0) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return getInputInhibited() == 0;
    }
    /**
     * These aliases all wait for the same condition: inhibit code 0.
     */
    public boolean waitForSysAvailable(final long timeoutMs) { return waitForInput(timeoutMs); }
    public boolean WaitForSystemAvailable(final long timeoutMs) { return waitForSysAvailable(timeoutMs); }
    public boolean WaitForInput(final long timeoutMs) { return waitForInput(timeoutMs); }
    public boolean waitForAppAvailable(final long timeoutMs) { return waitForInput(timeoutMs); }
    public boolean WaitForAppAvailable(final long timeoutMs)  {return waitForAppAvailable(timeoutMs); }

    public boolean waitForTransition(final long timeoutMs) {
        // The baseline is read once at entry, so any later different value counts, and a change
        // that reverts within one 20 ms poll goes unseen.
        final int previousState = getInputInhibited();
        final long startTime = System.currentTimeMillis();
        while (System.currentTimeMillis() - startTime < timeoutMs) {
            if (getInputInhibited() != previousState) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return getInputInhibited() != previousState;
    }
    public boolean WaitForTransition(final long timeoutMs) { return waitForTransition(timeoutMs); }

}
