/*
 * One segment of a semaphore wait queue, holding segmentSize acquirer slots; when a slot is
 * cleared it is marked cancelled and the segment is asked to remove itself.
 */
package app.sync2;

import java.util.concurrent.atomic.AtomicReferenceArray;

import kotlin.coroutines.CoroutineContext;

import exif.ExifNode;
import exif.Segment;

public final class SemaphoreSegment
extends Segment {
    /**
     * With the default size of 16, each segment has slots 0 to 15.
     */
    public final AtomicReferenceArray acquirers = new AtomicReferenceArray(SemaphoreConstants.segmentSize);

    public SemaphoreSegment(long l, SemaphoreSegment semaphoreSegment, int n) {
        super(l, semaphoreSegment, n);
    }

    @Override
    public final int getSegmentSize() {
        return SemaphoreConstants.segmentSize;
    }

    @Override
    public final void onSlotCleared(int n, CoroutineContext coroutineContext) {
        ExifNode cancelled = SemaphoreConstants.cancelledToken;
        this.acquirers.set(n, cancelled);
        // The slot is marked first, so it already reads as cancelled when remove() runs.
        this.remove();
    }

    @Override
    public final String toString() {
        return "SemaphoreSegment[id=" + this.id + ", hashCode=" + this.hashCode() + ']';
    }
}
