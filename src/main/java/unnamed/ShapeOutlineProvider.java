package unnamed;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

public final class ShapeOutlineProvider extends ViewOutlineProvider {
    public final int shape;

    public ShapeOutlineProvider(int shape) {
        this.shape = shape;
    }

    @Override
    public final void getOutline(View view, Outline outline) {
        // Shapes 0 and 1 both give a full-size rectangle with zero alpha. Shape 2 copies the
        // view's own outline.
        switch (this.shape) {
            case 0:
                outline.setRect(0, 0, view.getWidth(), view.getHeight());
                outline.setAlpha(0.0f);
                return;
            case 1:
                outline.setRect(0, 0, view.getWidth(), view.getHeight());
                outline.setAlpha(0.0f);
                return;
            case 2:
                // A view that is not a zv3, or one whose W is null, leaves the outline untouched.
                zv3 outlineView = view instanceof zv3 ? (zv3) view : null;
                if (outlineView != null) {
                    Outline outline2 = outlineView.W;
                    if (outline2 != null) {
                        outline.set(outline2);
                        return;
                    }
                    return;
                }
                return;
            default:
                // Any other shape value casts the view to yv3 and throws ClassCastException if it
                // is not one.
                Outline shapeOutline = ((yv3) view).W.b();
                outline.set(shapeOutline);
                return;
        }
    }
}
