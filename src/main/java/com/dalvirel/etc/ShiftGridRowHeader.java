/*
 * Row header view inflated from the shift_grid_row_header layout, giving typed access to its
 * title, subtitle and role text views. Each getter looks its view up with findViewById on every
 * call instead of caching it.
 */
package com.dalvirel.etc;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvirel.R;

public class ShiftGridRowHeader extends RelativeLayout {

    public ShiftGridRowHeader( Context context ) {
        super( context );
    }

    public ShiftGridRowHeader( Context context, AttributeSet attrs ) {
        super( context, attrs );
    }

    public ShiftGridRowHeader( Context context, AttributeSet attrs, int defStyle ) {
        super( context, attrs, defStyle );
    }

    /**
     * ctx must be an Activity or the cast fails, and the layout root must be this class. The
     * returned view takes its layout params from v but is not attached to it.
     */
    public static ShiftGridRowHeader factory( Context ctx, ViewGroup v ) {
        LayoutInflater li = ( (Activity) ctx ).getLayoutInflater();
        return ( ShiftGridRowHeader ) li.inflate( R.layout.shift_grid_row_header, v, false );
    }

    public TextView getTitle() {
        return ( TextView ) this.findViewById( R.id.title );
    }

    public TextView getSubtitle() {
        return ( TextView ) this.findViewById( R.id.subtitle );
    }

    public TextView getRole() {
        return ( TextView ) this.findViewById( R.id.role );
    }

}
