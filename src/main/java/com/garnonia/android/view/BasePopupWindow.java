/*
 * Wraps a PopupWindow around an inflated layout. The constructor inflates the layout, lets the
 * subclass set up views and data, then builds a focusable window of the given size with a
 * transparent background that closes on outside touches. The subclass hooks run inside this
 * constructor, before the subclass's own field initializers and before popupWindow exists.
 */
package com.garnonia.android.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

public abstract class BasePopupWindow {
    protected View contentView;
    protected PopupWindow popupWindow;
    protected Context context;

    public BasePopupWindow(Context context,int layoutId,int width,int height){
        this.context=context;
        LayoutInflater inflater=LayoutInflater.from(context);
        // With no parent, the root's layout size attributes are dropped, and the size comes from
        // width and height instead.
        contentView=inflater.inflate(layoutId,null,false);
        initViews();
        initData();
        // Created only after initViews and initData, so popupWindow is still null inside those
        // hooks.
        popupWindow=new PopupWindow(contentView,width, height,true);
        setupPopupWindow();
    }

    protected abstract void initData();

    protected abstract void initViews();

    public View getContentView() {
        return contentView;
    }

    public PopupWindow getPopupWindow() {
        return popupWindow;
    }

    public void showAtLocation(View parent, int gravity, int x, int y){
        popupWindow.showAtLocation(parent,gravity,x,y);
    }

    /**
     * An override that skips super keeps none of these settings.
     */
    protected void setupPopupWindow(){
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); //给窗口指定一个透明的背景
        popupWindow.setOutsideTouchable(true);  // 当点击窗口外面时窗口就会关闭
        popupWindow.setTouchable(true);
    }
}
