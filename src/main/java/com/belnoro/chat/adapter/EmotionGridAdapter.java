/*
 * Supplies a grid of square emotion icons: one cell for each name in the given list, followed by
 * one extra cell showing the delete drawable. Each named cell's image is looked up by that name in
 * EmotionData.emotionResIds.
 */
package com.belnoro.chat.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.belnoro.chat.R;
import com.belnoro.chat.util.EmotionData;

import java.util.List;

public class EmotionGridAdapter extends BaseAdapter {
    private Context context;
    private List<String> emotionNames;
    private int itemSize;

    public EmotionGridAdapter(Context context, List<String> emotionNames, int itemSize ) {
        this.context = context;
        this.emotionNames = emotionNames;
        this.itemSize = itemSize;
    }

    public String getEmotionName( int position ) {
        return emotionNames.get( position );
    }

    @Override
    public int getCount() {
        // One more than the name count, for the trailing delete cell, so an empty list still
        // yields one cell.
        return emotionNames.size() + 1;
    }

    @Override
    public Object getItem( int i ) {
        return getEmotionName( i );
    }

    @Override
    public long getItemId( int i ) {
        return i;
    }

    @Override
    public View getView( int i, View convertView, ViewGroup viewGroup ) {
        ImageView view = new ImageView( context );
        // Insets the image by an eighth of the cell on each side; for example, an itemSize of 96
        // gives 12 px of padding inside a 96x96 cell.
        view.setPadding( itemSize/8, itemSize/8, itemSize/8, itemSize/8 );
        view.setLayoutParams( new AbsListView.LayoutParams(itemSize, itemSize) );
        int id;
        // 最后一格是删除按钮
        if ( i == getCount()-1 )
            id = R.drawable.chat_compose_emotion_delete;
        else {
            String name = emotionNames.get( i );
            id = EmotionData.emotionResIds.get( name );
        }
        view.setImageResource( id );
        return view;
    }
}
