package app.touch;

import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A {@link RecyclerView.OnItemTouchListener} that passes eligible intercepted {@link MotionEvent}s
 * accepted by a {@link TouchSelector} to a delegate {@link GestureHandler}.
 * All other events and all other {@link RecyclerView.OnItemTouchListener} methods are handled by a
 * fallback {@link RecyclerView.OnItemTouchListener}, which defaults to a no-op implementation.
 */
final class TouchRouter implements RecyclerView.OnItemTouchListener {

    private final GestureHandler gestureHandler;

    private final TouchSelector selector;

    private RecyclerView.OnItemTouchListener fallback;

    /**
     * Creates a new instance to handle the interception by the given {@code gestureHandler}
     * and uses the given {@code fallback} to handle any touch events that don't
     * pass through to the given {@code gestureHandler}.
     *
     * @param selector the {@link TouchSelector} to determine which {@code MotionEvent}'s should be handled by the
     *                 given {@code gestureHandler} and which should be handled by the given {@code fallback}
     *                 listener.  An eligible {@code MotionEvent} accepted by the {@code selector} will be routed
     *                 to the {@code gestureHandler}, otherwise it will be routed to the {@code fallback} listener.
     * @param gestureHandler the {@code GestureHandler} to receive the {@code MotionEvent}'s accepted by
     *                       the given {@code selector}
     * @param fallback the listener to receive those {@code MotionEvent}'s <b>not</b> routed to
     *                 the given {@code gestureHandler}
     */
    TouchRouter(@NonNull TouchSelector selector, @NonNull GestureHandler gestureHandler,
                       @Nullable RecyclerView.OnItemTouchListener fallback) {
        // Null arguments are rejected here despite the annotations, so a bad call fails at
        // construction and not on the first touch.
        P.Checks.checkArgument(selector != null);
        P.Checks.checkArgument(gestureHandler != null);
        this.selector = selector;
        this.gestureHandler = gestureHandler;
        if (fallback != null) {
            this.fallback = fallback;
        } else {
            // A null fallback is replaced by a no-op listener, so the other methods never need a
            // null check on fallback.
            this.fallback = new NoOpTouchListener();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // Both conditions must hold, and the selector is only asked about eligible events.
        // Whatever the gesture handler returns becomes the interception result, so returning true
        // lets the RecyclerView route later events of the gesture to onTouchEvent.
        if (EventChecks.isEligible(e) && selector.accepts(e)) {
            // Eligible events the selector accepts go to the gesture handler
            return gestureHandler.handle(e);
        } else {
            // Otherwise let the fallback handle the event
            return fallback.onInterceptTouchEvent(rv, e);
        }
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        // Only the fallback receives the follow-up events of a stream. The gesture handler sees
        // events solely through onInterceptTouchEvent.
        fallback.onTouchEvent(rv, e);
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // The disallow flag goes only to the fallback. The gesture handler is not told when a
        // child blocks interception.
        fallback.onRequestDisallowInterceptTouchEvent(disallowIntercept);
    }
}
