/*
 * Grid cell view inflated from the shift_grid_cell layout, with typed getters for its title,
 * comment, avatar image and avatar container that each run findViewById on every call. hideAll
 * sets title, comment and avatar to GONE but leaves the layoutAvatar container's visibility
 * unchanged.
 */
package com.dalvirel.etc;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvirel.R;

public class ShiftGridCell extends RelativeLayout {

    public ShiftGridCell( Context context ) {
        super( context );
    }

    public ShiftGridCell( Context context, AttributeSet attrs ) {
        super( context, attrs );
    }

    public ShiftGridCell( Context context, AttributeSet attrs, int defStyle ) {
        super( context, attrs, defStyle );
    }

    /**
     * ctx must be an Activity, because any other Context fails the cast, and the layout's root
     * must be a ShiftGridCell. With attachToRoot false, the parent only supplies layout params, so
     * the caller must add the view itself.
     */
    public static ShiftGridCell factory( Context ctx, ViewGroup v ) {
        LayoutInflater li = ( (Activity) ctx ).getLayoutInflater();
        return ( ShiftGridCell ) li.inflate( R.layout.shift_grid_cell, v, false );
    }

    public TextView getTitle() {
        return ( TextView ) this.findViewById( R.id.title );
    }

    public TextView getComment() { return ( TextView ) this.findViewById( R.id.comment ); }

    public ImageView getAvatar() { return ( ImageView ) this.findViewById( R.id.avatar ); }

    public RelativeLayout getLayoutAvatar() { return ( RelativeLayout ) this.findViewById( R.id.layoutAvatar ); }

    public void hideAll() {
        getTitle().setVisibility(GONE);
        getComment().setVisibility(GONE);
        getAvatar().setVisibility(GONE);
    }


}
