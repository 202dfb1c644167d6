/*
 * Recolors a map of TextViews to highlight one of three metrics and sets margin layout params on
 * views. Keys beginning with the highlighted metric's name turn white, keys of the other two
 * metrics turn dark gray, and keys matching none are left untouched. The margin methods share one
 * static MarginLayoutParams field that every call overwrites; they either modify the view's
 * existing params in place or create new ones.
 */
package com.milevex.experiencecloud.user.datacenter.utils;

import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Map;

public class TextViewUtil {
    /**
     * Holds only the params from the most recent margin call; each call replaces it.
     */
    private static ViewGroup.MarginLayoutParams marginParams;
    /**
     * Example, type 2: "uploadDurationFF" and "uploadDuration" become white; "uploadNum" and
     * "averageDurationFF" become gray. Any type other than 1 or 2 highlights averageDuration.
     */
    public static void setTextColorFun(Map<String, TextView> map, int type) {   //设置文字颜色，type为1时uploadNum高亮，2时uploadDuration高亮，其他为averageDuration高亮
        map.forEach((key, value) -> {
            if (type == 1) {
                if (key.startsWith("uploadNumFF")) {
                    // Color.parseColor gives six-digit codes full alpha, so "#FFFFFFFF" and
                    // "#FFFFFF" are the same opaque white, and "#FF333333" and "#333333" the same
                    // gray.
                    value.setTextColor(Color.parseColor("#FFFFFFFF"));
                } else if (key.startsWith("uploadNum") && !key.endsWith("FF")) {
                    value.setTextColor(Color.parseColor("#FFFFFF"));
                } else if ((key.startsWith("uploadDuration") || key.startsWith("averageDuration")) && key.endsWith("FF")) {
                    value.setTextColor(Color.parseColor("#FF333333"));
                } else if ((key.startsWith("uploadDuration") || key.startsWith("averageDuration")) && !key.endsWith("FF")) {
                    value.setTextColor(Color.parseColor("#333333"));
                }
            } else if (type == 2) {
                if (key.startsWith("uploadDuration") && key.endsWith("FF")) {
                    value.setTextColor(Color.parseColor("#FFFFFFFF"));
                } else if (key.startsWith("uploadDuration") && !key.endsWith("FF")) {
                    value.setTextColor(Color.parseColor("#FFFFFF"));
                } else if ((key.startsWith("uploadNum") || key.startsWith("averageDuration")) && key.endsWith("FF")) {
                    value.setTextColor(Color.parseColor("#FF333333"));
                } else if ((key.startsWith("uploadNum") || key.startsWith("averageDuration")) && !key.endsWith("FF")) {
                    value.setTextColor(Color.parseColor("#333333"));
                }
            } else {
                if (key.startsWith("averageDuration") && key.endsWith("FF")) {
                    value.setTextColor(Color.parseColor("#FFFFFFFF"));
                } else if (key.startsWith("averageDuration") && !key.endsWith("FF")) {
                    value.setTextColor(Color.parseColor("#FFFFFF"));
                } else if ((key.startsWith("uploadNum") || key.startsWith("uploadDuration")) && key.endsWith("FF")) {
                    value.setTextColor(Color.parseColor("#FF333333"));
                } else if ((key.startsWith("uploadNum") || key.startsWith("uploadDuration")) && !key.endsWith("FF")) {
                    value.setTextColor(Color.parseColor("#333333"));
                }
            }
        });
    }


    public static void setTextMargin(TextView view,int left,int top,int right,int bottom){   //view：TextView的组件；left,top,right,bottom：左，上，右，下的间距，单位px
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // When the view already has margin params, that object is changed in place; otherwise new
        // params with width and height of 34 px replace the view's own.
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            marginParams = (ViewGroup.MarginLayoutParams) lp;
        } else {
            marginParams = new ViewGroup.MarginLayoutParams(34, 34);
        }
        marginParams.setMargins(left, top , right, bottom);
        view.setLayoutParams(marginParams);
    }

    /**
     * Example: width 20, top 10 gives margins (20,10,0,0) for where 1, (0,10,0,0) for where 2 and
     * (0,10,20,0) for any other value. The params are returned, not applied, so the caller must
     * set them on the view.
     */
    public static ViewGroup.MarginLayoutParams getMarginParams(ViewGroup.LayoutParams lp,int where,int width,int top){   //lp：组件，where：位置（1:左，2:中，其他：右），width：左右间距，top：上间距，单位px
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            marginParams = (ViewGroup.MarginLayoutParams) lp;
        } else {
            // Only width and height are carried over from lp into the new params.
            marginParams = new ViewGroup.MarginLayoutParams(lp.width, lp.height);
        }
        if (where == 1) {
            marginParams.setMargins(width, top, 0, 0);
        } else if (where == 2) {
            marginParams.setMargins(0, top, 0, 0);
        } else {
            marginParams.setMargins(0, top, width, 0);
        }
        return marginParams;
    }

    /**
     * Same body as getMarginParams, so equal arguments give equal margins.
     */
    public static ViewGroup.MarginLayoutParams getNoSelectMarginParams(ViewGroup.LayoutParams lp,int where,int width,int top){   //lp：组件，where：位置（1:左，2:中，其他：右），width：左右间距，top：上间距，单位px
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            marginParams = (ViewGroup.MarginLayoutParams) lp;
        } else {
            marginParams = new ViewGroup.MarginLayoutParams(lp.width, lp.height);
        }
        if (where == 1) {
            marginParams.setMargins(width, top, 0, 0);
        } else if (where == 2) {
            marginParams.setMargins(0, top, 0, 0);
        } else {
            marginParams.setMargins(0, top, width, 0);
        }
        return marginParams;
    }
}
