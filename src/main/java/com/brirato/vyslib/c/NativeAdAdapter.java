/*
 * Adds two row kinds to the native-ad base adapter for a RecyclerView list of mixed objects:
 * CardItem rows (view type 0) and InternalAdItem rows (type 1). This class inflates and binds both
 * kinds itself. Native-ad wrappers and any other object fall through to the base class. A click on
 * either row kind reports the holder's adapter position to one ItemClickListener, with separate
 * methods for the two kinds.
 */
package com.brirato.vyslib.c;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirato.niceeyeslive.R;
import com.brirato.vyslib.AppResources;

import java.util.List;

public final class NativeAdAdapter extends NativeAdBaseAdapter {

    public interface ItemClickListener {
        void onCardClick(int itemPosition);
        void onInternalAdClick(int itemPosition);
    }

    /**
     * Looks up the four views once at creation so binding only sets values; the whole row is
     * clickable.
     */
    public final class CardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView titleView, descView, actionView;
        ImageView imageView;

        CardViewHolder(View itemView) {

            super(itemView);

            itemView.setOnClickListener(this);

            titleView = (TextView) itemView.findViewById(AppResources.IdRes.title);
            descView = (TextView) itemView.findViewById(AppResources.IdRes.desc);
            actionView =(TextView) itemView.findViewById(AppResources.IdRes.action);

            imageView = (ImageView) itemView.findViewById(AppResources.IdRes.image);
        }

        /**
         * getAdapterPosition() is used as the adapter position of this holder when calling back.
         */
        public final void onClick(View v) {

            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while a data change is
            // still waiting for layout, so the listener can receive -1.
            listener.onCardClick(getAdapterPosition());
        }
    }

    public final class InternalAdViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView titleView, descView, actionView;
        ImageView imageView;

        InternalAdViewHolder(View itemView) {

            super(itemView);

            itemView.setOnClickListener(this);

            titleView = (TextView) itemView.findViewById(AppResources.IdRes.ad_title);
            descView = (TextView) itemView.findViewById(AppResources.IdRes.ad_desc);
            actionView =(TextView) itemView.findViewById(AppResources.IdRes.ad_action);

            imageView = (ImageView) itemView.findViewById(AppResources.IdRes.ad_image);
        }

        @Override
        public final void onClick(View v) {
            // Follows the same position rule as card clicks, so -1 is possible here too.
            listener.onInternalAdClick(getAdapterPosition());
        }
    }

    ItemClickListener listener;
    /**
     * These placeholder layouts from AppResources are only initial values; the constructor
     * overwrites all three with R.layout ids.
     */
    private int cardLayoutRes = AppResources.Layouts.cardview_item_placeholder,
            internalAdLayoutRes = AppResources.Layouts.cardview_internalad_placeholder,
            nativeAdLayoutRes = AppResources.Layouts.cardview_nativead_placeholder;

    /**
     * The list reference is stored by the base class rather than copied, so later edits to the
     * caller's list appear once the adapter is notified.
     */
    public NativeAdAdapter(List<Object> items, ItemClickListener listener) {

        super(items);

        cardLayoutRes = R.layout.cardview_item;
        internalAdLayoutRes = R.layout.cardview_internalad;
        nativeAdLayoutRes = R.layout.cardview_nativead;

        this.listener = listener;
    }

    /**
     * These codes must match onCreateViewHolder and onBindViewHolder: 0 for CardItem, 1 for
     * InternalAdItem. For any other item the base decides: 99 for a NativeAdWrapper, -1 otherwise.
     */
    @Override
    public final int getItemViewType(int position) {

        Object item = items.get(position);

        if (item instanceof CardItem) return 0;

        if (item instanceof InternalAdItem) return 1;

        return super.getItemViewType(position);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        if (viewType == 0) {

            View v = LayoutInflater.from(viewGroup.getContext()).inflate(cardLayoutRes, viewGroup, false);
            return new CardViewHolder(v);
        }

        if (viewType == 1) {

            View v = LayoutInflater.from(viewGroup.getContext()).inflate(this.internalAdLayoutRes, viewGroup, false);
            return new InternalAdViewHolder(v);
        }

        // Any other type, such as 99 for a native-ad wrapper, is inflated by the base class.
        return super.onCreateViewHolder(viewGroup, viewType);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        // The type is recomputed from the item now at this position, so the holder cast relies on
        // that item being the same kind the holder was created for.
        final int type = getItemViewType(position);

        if (type == 0) {
            CardViewHolder cvh = (CardViewHolder) holder;
            CardItem cardItem = (CardItem) this.items.get(position);

            cvh.titleView.setText(cardItem.title);
            cvh.actionView.setText(cardItem.action);
            cvh.descView.setText(cardItem.description);

            cvh.imageView.setImageResource(cardItem.iconResId);
        }

        else if (type == 1) {
            InternalAdViewHolder cvh = (InternalAdViewHolder) holder;
            InternalAdItem cardItem = (InternalAdItem) this.items.get(position);

            cvh.titleView.setText(cardItem.title);
            cvh.actionView.setText(cardItem.action);
            cvh.descView.setText(cardItem.description);

            cvh.imageView.setImageResource(cardItem.iconResId);
        }

        else {
            super.onBindViewHolder(holder, position);
        }
    }
}
