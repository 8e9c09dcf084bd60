/*
 * Shows the reservation cart as a RecyclerView list, one row per CartItem, and turns row taps into
 * edits of those CartItem objects plus calls to three callbacks supplied by the caller. Binding
 * reads each item's Book to fill the texts, cover and availability badge. It also writes back to
 * the item: the quantity is clamped to the available copies and out-of-stock items are deselected.
 * The checkbox, remove button and quantity stepper change the item in place and then notify the
 * owner, so selection and quantity live on the CartItem rather than in the adapter.
 */
package com.example.borrowersapp;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.function.Consumer;

public class CartAdapter extends RecyclerView.Adapter<CartAdapter.VH> {

    /**
     * Rows are read by position from this list. updateItems replaces it wholesale, and it may be
     * null, which getItemCount reports as zero rows.
     */
    private List<CartItem> items;
    /**
     * Called with the row's item when its remove button is tapped. The adapter does not drop the
     * item itself, so the owner must pass a new list to updateItems. A null callback is skipped.
     */
    private final Consumer<CartItem> onRemove;
    /**
     * This callback and onQuantityChanged run only after the item has already been changed in
     * place. Either may be null.
     */
    private final Consumer<CartItem> onSelectionChanged;
    private final Consumer<CartItem> onQuantityChanged;

    public CartAdapter(List<CartItem> items  ,
                       Consumer<CartItem> onRemove ,
                       Consumer<CartItem> onSelectionChanged ,
                       Consumer<CartItem> onQuantityChanged) {
        this.items = items ;
        this.onRemove = onRemove ;
        this.onSelectionChanged = onSelectionChanged ;
        this.onQuantityChanged = onQuantityChanged;
    }

    /**
     * Holds the new list by reference and redraws every row, so any visible filtering or ordering
     * comes from the caller.
     */
    public void updateItems(List<CartItem> newItems)
    {
        this.items = newItems ;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent , int viewType)
    {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_cart_row , parent , false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder , int position)
    {
        // Position must be within the current list; the item object is shared with the owner, so
        // changes below are visible to it.
        CartItem item = items.get(position);
        Book book = item.getBook();

        holder.tvIsbn.setText("ISBN " + book.getIsbn());
        holder.tvTitle.setText(book.getTitle());
        holder.tvAuthor.setText(book.getAuthor());

        // Clamp quantity to available copies
        int maxAvail = Math.max(book.getAvailableCopies() , 0);
        int currentQty = item.getQuantity();
        // Copies are floored at 0, then the stored quantity is capped. For example, 3 copies and a
        // quantity of 5 shows 3 and writes 3 back to the item. This write does not call
        // onQuantityChanged.
        if(currentQty > maxAvail)
        {
            currentQty = maxAvail;
            item.setQuantity(currentQty);
        }
        holder.tvQuantity.setText(String.valueOf(currentQty));

        // Available badge — green if copies available, red if not
        boolean unavailable = maxAvail <= 0;
        // A row counts as unavailable when it has no copies, including a negative count floored to
        // 0.
        if (unavailable)
        {
            holder.layoutAvailability.setBackgroundResource(R.drawable.bg_badge_soft_red);
            holder.ivAvailIcon.setImageResource(R.drawable.ic_close);
            holder.ivAvailIcon.setColorFilter(Color.parseColor("#B42318"));
            holder.tvAvailable.setText("Currently unavailable");
            holder.tvAvailable.setTextColor(Color.parseColor("#B42318"));
            // out-of-stock items can't be selected
            if (item.isSelected())
            {
                // The item is deselected silently, without calling onSelectionChanged.
                item.setSelected(false);
            }
        } else {
            holder.layoutAvailability.setBackgroundResource(R.drawable.bg_badge_soft_green);
            holder.ivAvailIcon.setImageResource(R.drawable.ic_check);
            holder.ivAvailIcon.setColorFilter(Color.parseColor("#167044"));
            holder.tvAvailable.setText(book.getCopiesString());
            holder.tvAvailable.setTextColor(Color.parseColor("#167044"));
        }

        // cover - load the image URL if present, otherwise show a tinted book icon
        String cover = book.getCoverUrl();
        // A null or empty URL falls through to the tinted icon branch.
        if(cover != null && !cover.isEmpty())
        {
            // Padding, tint and scale are reset because rows are recycled. A row that last showed
            // the fallback would otherwise keep its padding and blue tint over the photo.
            holder.imgCover.setPadding(0 , 0, 0, 0);
            holder.imgCover.setImageTintList(null);
            holder.imgCover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Picasso.get().load(cover).placeholder(R.drawable.ic_book).error(R.drawable.ic_book).into(holder.imgCover);
        } else
        {
            // Converts 16dp to pixels; a density of 2.0 gives 32px.
            int dpPad = (int) (16 * holder.itemView.getResources().getDisplayMetrics().density);
            holder.imgCover.setPadding(dpPad, dpPad, dpPad, dpPad);
            holder.imgCover.setScaleType(ImageView.ScaleType.FIT_CENTER);
            holder.imgCover.setImageTintList(ColorStateList.valueOf(Color.parseColor("#0D6EFD")));
            holder.imgCover.setImageResource(R.drawable.ic_book);
        }

        // Checkbox selection state
        holder.cbSelect.setImageResource(item.isSelected() ? R.drawable.bg_checkbox_checked : R.drawable.bg_checkbox_unchecked);
        // A disabled checkbox cannot fire its listener, so unavailable items stay unselected.
        holder.cbSelect.setEnabled(!unavailable);
        holder.cbSelect.setAlpha(unavailable ? 0.4f : 1.0f);
        // Flips the flag on the item and redraws only the checkbox image, not the whole row.
        holder.cbSelect.setOnClickListener(v -> {
            boolean newSelected = !item.isSelected();
            item.setSelected(newSelected);
            holder.cbSelect.setImageResource(newSelected ? R.drawable.bg_checkbox_checked : R.drawable.bg_checkbox_unchecked);
            if (onSelectionChanged != null)
            {
                onSelectionChanged.accept(item);
            }
        });

        // Remove button
        holder.btnRemove.setOnClickListener(v -> {
            if (onRemove != null)
            {
                onRemove.accept(item);
            }
        });

        // Quantity stepper: - / +
        boolean canDecrease = !unavailable && currentQty > 1;
        // The stepper keeps the quantity within 1 to the available copies. For example, with 2
        // copies and a quantity of 1, minus is off (1 is not above 1) and plus is on (1 is below
        // 2). Unavailable rows disable both.
        boolean canIncrease = !unavailable && currentQty < maxAvail;

        holder.btnQtyMinus.setEnabled(canDecrease);
        holder.btnQtyMinus.setAlpha(canDecrease ? 1.0f : 0.35f);
        holder.btnQtyPlus.setEnabled(canIncrease);
        holder.btnQtyPlus.setAlpha(canIncrease ? 1.0f : 0.35f);

        holder.btnQtyMinus.setOnClickListener(v -> {
            // Reads the live quantity from the item, not currentQty captured at bind time, because
            // earlier taps may have changed it since.
            if (item.getQuantity() > 1)
            {
                item.setQuantity(item.getQuantity() - 1);
                holder.tvQuantity.setText(String.valueOf(item.getQuantity()));
                refreshStepperState(holder, item, book);
                if (onQuantityChanged != null)
                {
                    onQuantityChanged.accept(item);
                }
            }
        });

        holder.btnQtyPlus.setOnClickListener(v -> {
            // The upper bound is the book's current available copies, checked on every tap.
            if (item.getQuantity() < book.getAvailableCopies())
            {
                item.setQuantity(item.getQuantity() + 1);
                holder.tvQuantity.setText(String.valueOf(item.getQuantity()));
                refreshStepperState(holder, item, book);
                if (onQuantityChanged != null)
                {
                    onQuantityChanged.accept(item);
                }
            }
        });
    }

    /**
     * Recomputes both stepper buttons from the item's current quantity after a tap, using the same
     * 1-to-max bounds as binding. It is reached only from stepper taps, which are disabled on
     * unavailable rows, so it checks the quantity bounds alone.
     */
    private void refreshStepperState(VH holder, CartItem item, Book book)
    {
        int max = Math.max(book.getAvailableCopies(), 0);
        boolean canDecrease = item.getQuantity() > 1;
        boolean canIncrease = item.getQuantity() < max;
        holder.btnQtyMinus.setEnabled(canDecrease);
        holder.btnQtyMinus.setAlpha(canDecrease ? 1.0f : 0.35f);
        holder.btnQtyPlus.setEnabled(canIncrease);
        holder.btnQtyPlus.setAlpha(canIncrease ? 1.0f : 0.35f);
    }

    @Override
    public int getItemCount()
    {
        // A null list shows as an empty cart instead of throwing.
        return items != null ? items.size() : 0;
    }

    /**
     * Looks up the row's child views once per inflated row, so binding does no view lookups.
     */
    static class VH extends RecyclerView.ViewHolder
    {
        TextView tvIsbn , tvTitle , tvAuthor , tvQuantity , tvAvailable;
        ImageView cbSelect, btnRemove, btnQtyMinus, btnQtyPlus, imgCover, ivAvailIcon;
        View layoutAvailability;

        public VH(@NonNull View itemView)
        {
            super(itemView);
            tvIsbn = itemView.findViewById(R.id.tvIsbn);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvAuthor = itemView.findViewById(R.id.tvAuthor);
            tvQuantity= itemView.findViewById(R.id.tvQuantity);
            tvAvailable= itemView.findViewById(R.id.tvAvailable);
            cbSelect = itemView.findViewById(R.id.cbSelect);
            btnRemove = itemView.findViewById(R.id.btnRemove);
            btnQtyMinus = itemView.findViewById(R.id.btnQtyMinus);
            btnQtyPlus = itemView.findViewById(R.id.btnQtyPlus);
            imgCover= itemView.findViewById(R.id.imgCover);
            ivAvailIcon = itemView.findViewById(R.id.ivAvailIcon);
            layoutAvailability = itemView.findViewById(R.id.layoutAvailability);
        }
    }
}
