/*
 * The base class's image loading is bound to the default slide layout. setLoadListener adapts the
 * library's listener, so callers receive the typed view instead of the base type.
 */
package com.pririnia.yaponamama.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.pririnia.yaponamama.R;

/**
 * One slide of the promotion slider: its image only. Its load listener is told of the slide
 * itself, not of the base type.
 */
public class YaponaSliderView extends BaseSliderView {

    public YaponaSliderView(Context context) {
        super(context);
    }

    /**
     * Calls setOnImageLoadListener, so it replaces any listener set earlier; both callbacks ignore
     * target and pass YaponaSliderView.this.
     */
    public void setLoadListener(final ImageLoadListener listener) {
        setOnImageLoadListener(new BaseSliderView.ImageLoadListener() {
            @Override
            public void onStart(BaseSliderView target) {
                listener.onStart(YaponaSliderView.this);
            }

            @Override
            public void onEnd(boolean result, BaseSliderView target) {
                listener.onEnd(result, YaponaSliderView.this);
            }
        });
    }

    @Override
    public View getView() {
        // Inflated with no parent, so the layout's root parameters are dropped until the caller
        // attaches the view.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.render_type_default, null);
        // Hands the slide's image view to the base class, which loads the image into it.
        bindEventAndShow(view, (ImageView) view.findViewById(R.id.daimajia_slider_image));
        return view;
    }

    public interface ImageLoadListener {
        void onStart(YaponaSliderView target);

        void onEnd(boolean result, YaponaSliderView target);
    }
}
