/*
 * Wraps a page view in a frame so an optional top bar can overlay it, and lets callers get the
 * bare page back.
 */
package io.github.evrito.hyperhand;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

final class PageHost extends FrameLayout {
    final View content;
    final TopBar bar;

    PageHost(Context context, View content, TopBar bar) {
        super(context);
        this.content = content;
        this.bar = bar;
        addView(content, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The bar is added after the content, so the frame draws it on top of the full-size
        // content; a null bar leaves only the content.
        if (bar != null) {
            addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT));
        }
    }

    /** The content of a page, unwrapping the bar host if present. */
    static View contentOf(View view) {
        return view instanceof PageHost ? ((PageHost) view).content : view;
    }
}
