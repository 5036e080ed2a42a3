/*
 * Tests six helper types directly, each built by hand with no activity. The types are an entry
 * iterator over a flat key/value array, a parameter builder that checks sizes and hash pairings, a
 * handler that passes a process-text result to request holders, a forwarder of a JSON "handled"
 * flag, a task drain with a batch limit, and a state clone. Results are read back through public
 * fields and return values, and no state is shared between tests.
 */
package ru.renratro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.ArrayCollections;
import unnamed.ArrayMapStorage;
import unnamed.ContainerEntryIterator;
import unnamed.DocumentPreview;
import unnamed.Frame;
import unnamed.FrameBuilder;
import unnamed.HashType;
import unnamed.NativeCallHandler;
import unnamed.PrefixType;
import unnamed.ProcessTextRequests;
import unnamed.StateCopy;
import unnamed.TaskDispatcher;
import unnamed.TaskDrainRunnable;
import unnamed.TaskQueue;

@RunWith(RobolectricTestRunner.class)
public class FragmentTest {
    @Test
    public void entryIteratorReadsWritesAndRemovesEntries() {
        // Keys and values alternate in the backing array, so the value of "a" sits at index 1;
        // that is why the write below is checked at array[1].
        ArrayMapStorage map = new ArrayMapStorage("a", 1, "b", 2, "c", 3);
        // Mode 0 yields map entries, while mode 1, used further down, yields keys, whose setValue
        // is unsupported.
        ContainerEntryIterator it = new ContainerEntryIterator(new ArrayCollections(0, map));
        // Before the first next() the iterator has no current entry: it answers null, equals
        // nothing and hashes to 0 instead of failing.
        assertNull("used before next()", it.getKey());
        assertFalse(it.equals(Map.entry("a", 1)));
        assertEquals(0, it.hashCode());
        Map.Entry<?, ?> entry = (Map.Entry<?, ?>) it.next();
        // setValue returns the old value 1 and writes through to the map; the entry already
        // returned then shows the new value.
        assertEquals(1, it.setValue(10));
        assertEquals(10, map.array[1]);
        assertTrue(entry.equals(Map.entry("a", 10)));
        // Entry hashing follows the Map.Entry contract, the key hash XOR the value hash, and
        // Integer 10 hashes to 10.
        assertEquals("a".hashCode() ^ 10, entry.hashCode());
        it.next();
        // This removes "b"; afterwards there is no current entry, so getValue answers null and a
        // second remove throws until next() is called again.
        it.remove();
        assertNull("used after remove()", it.getValue());
        assertThrows(IllegalStateException.class, it::remove);
        // Removal moves the cursor back, so iteration goes on with "c" and stops there, leaving
        // two pairs.
        assertEquals("c", ((Map.Entry<?, ?>) it.next()).getKey());
        assertFalse(it.hasNext());
        assertEquals(2, map.size);
        ContainerEntryIterator keys = new ContainerEntryIterator(new ArrayCollections(1, map));
        keys.next();
        assertThrows(UnsupportedOperationException.class, () -> keys.setValue(1));
    }

    @Test
    public void keyParametersAreCheckedAndBuilt() throws Exception {
        // Each setter rejects the first, out-of-range size with GeneralSecurityException, then
        // accepts the second.
        DocumentPreview parameters = new DocumentPreview();
        assertThrows(GeneralSecurityException.class, () -> parameters.setAesKeySize(20));
        assertThrows(GeneralSecurityException.class, () -> parameters.setHmacKeySize(15));
        assertThrows(GeneralSecurityException.class, () -> parameters.setIvSize(17));
        assertThrows(GeneralSecurityException.class, () -> parameters.setTagSize(9));
        parameters.setAesKeySize(32);
        parameters.setHmacKeySize(16);
        parameters.setIvSize(12);
        parameters.setTagSize(21);
        parameters.fileDescriptor = HashType.SHA1;
        // With only the first hash field set, build() answers null, as the message notes.
        assertNull("variant unset", parameters.build());
        parameters.tempFile = HashType.SHA256;
        // The pairing SHA1 with SHA256 is rejected, while SHA224 with SHA256 builds and keeps the
        // 21-byte tag.
        assertThrows(GeneralSecurityException.class, parameters::build);
        parameters.fileDescriptor = HashType.SHA224;
        assertEquals(21, parameters.build().tagSizeBytes);
        // create() answers null for the RAW prefix, and for TINK without the last number; only
        // TINK with 5 produces a result carrying 5.
        assertNull(DocumentPreview.create("url", null, null, PrefixType.RAW, 5));
        assertNull(DocumentPreview.create("url", null, null, PrefixType.TINK, null));
        assertEquals(5, DocumentPreview.create("url", null, null, PrefixType.TINK, 5).bitmap);
    }

    @Test
    public void processTextResultReachesEveryWaitingHolderOnce() {
        // Two holders wait on request 7 in different request sets, and the third waits on 8, which
        // is answered as cancelled.
        Reply waiting = new Reply(), alsoWaiting = new Reply(), cancelled = new Reply();
        ProcessTextRequests first = new ProcessTextRequests(), second = new ProcessTextRequests();
        first.pendingResults.put(7, waiting);
        second.pendingResults.put(7, alsoWaiting);
        first.pendingResults.put(8, cancelled);
        DocumentPreview handler = new DocumentPreview();
        handler.renderer = new HashSet<>(Set.of(first, second));
        Intent text = new Intent().putExtra(Intent.EXTRA_PROCESS_TEXT, "жим");
        assertTrue(handler.onActivityResult(7, Activity.RESULT_OK, text));
        assertEquals("жим", waiting.value);
        assertEquals("жим", alsoWaiting.value);
        // Once request 7 has been answered its holders are gone, so the same result code is no
        // longer handled.
        assertFalse("answered once", handler.onActivityResult(7, Activity.RESULT_OK, text));
        assertTrue(handler.onActivityResult(8, Activity.RESULT_CANCELED, text));
        assertTrue(cancelled.done);
        assertNull(cancelled.value);
    }

    @Test
    public void keyEventReplyPassesHandledOn() throws Exception {
        List<Boolean> handled = new ArrayList<>();
        // The outer handler wraps another that feeds the callback, so each message is checked to
        // pass the flag through both layers.
        NativeCallHandler reply = new NativeCallHandler(new NativeCallHandler((unnamed.HandledCallback) handled::add));
        reply.onMessage(new JSONObject("{\"handled\": true}"));
        reply.onMessage(null);
        reply.onMessage(new JSONObject("{}"));
        // Only an explicit true counts as handled; a null message and an object without the key
        // both report false.
        assertEquals(List.of(true, false, false), handled);
    }

    @Test
    public void drainRunsTasksInTurnAndHandsBackAfterSixteen() {
        List<Integer> ran = new ArrayList<>();
        List<Runnable> dispatched = new ArrayList<>();
        TaskQueue queue = new TaskQueue(new TaskDispatcher() {
            public boolean isDispatchNeeded() { return true; }
            public void dispatch(TaskQueue queue, Runnable runnable) { dispatched.add(runnable); }
        });
        // Nineteen tasks are queued; the task numbered 3 throws.
        for (int index = 1; index < 20; index++) {
            int task = index;
            queue.add(() -> { if (task == 3) throw new IllegalStateException(); ran.add(task); });
        }
        TaskDrainRunnable drain = new TaskDrainRunnable(queue, () -> ran.add(0));
        // A single run takes 16 tasks, leaving 3. The throwing task does not stop the drain, so 15
        // numbers are recorded. The drain then hands itself back to the dispatcher, because
        // isDispatchNeeded answers true.
        drain.run();
        assertEquals(15, ran.size());
        assertEquals(List.of(drain), dispatched);
        assertEquals(3, queue.size());
    }

    @Test
    public void stateCopyClonesOverTheSameFrame() {
        StateCopy state = new StateCopy(new Frame());
        // clone() answers a FrameBuilder that holds the very same Frame: the wrapper is new, but
        // the frame is shared rather than copied.
        FrameBuilder copy = (FrameBuilder) state.clone();
        assertNotSame(state, copy);
        assertSame(state.getFrame(), copy.frame);
    }
}
