package unnamed;

import android.view.View;

public final class LayoutChangeRelay implements View.OnLayoutChangeListener {
    public final pl2 host;

    public LayoutChangeRelay(pl2 host) {
        this.host = host;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Only a change in width or height triggers the refresh; a move that keeps the same size
        // is ignored.
        if (!(right - left == oldRight - oldLeft && bottom - top == oldBottom - oldTop)) {
            this.host.a();
            xu4.b();
            this.host.getViewPort();
        }
    }
}
