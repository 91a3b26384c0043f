/*
 * Binds a Playlist to RecyclerView rows and passes row taps and long-presses to listeners supplied
 * by the screen. setPlaylist swaps the list and redraws every row. getItemCount and getItem treat
 * a null playlist as empty.
 */
package ma.zakdevlo.santanaluan.musicas;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The track list of a playlist screen. Each row inflates the given layout and shows the track's
 * title in its R.id.row_title; the row of the current track is activated. A tap reports the
 * position to the TrackClickListener, a long-press builds the row's context menu through the
 * TrackContextMenuListener, so a chosen entry reaches the activity's onContextItemSelected.
 */
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	interface TrackClickListener {
		void onTrackSelected(int position);
	}

	interface TrackContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final TrackClickListener clickListener;
	private final TrackContextMenuListener menuListener;
	private final int rowLayout;
	/**
	 * Not final, because setPlaylist replaces it; it may be null.
	 */
	private Playlist playlist;

	PlaylistAdapter(final Context context, final TrackClickListener clickListener,
					final TrackContextMenuListener menuListener, final Playlist playlist, @LayoutRes final int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	void setPlaylist(final Playlist playlist) {
		this.playlist = playlist;
		// Every row is refreshed, since the new list may differ in size, order and current track.
		notifyDataSetChanged();
	}

	/** The track at position, or null out of range. */
	AudioItem getItem(final int position) {
		return (playlist != null ? playlist.getItem(position) : null);
	}

	@Override
	public int getItemCount() {
		return (playlist != null ? playlist.size() : 0);
	}

	@Override
	public RowHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
		// attachToRoot is false because RecyclerView adds the row to the parent itself.
		return new RowHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(final RowHolder holder, final int position) {
		final AudioItem item = getItem(position);
		// An out-of-range position gives a null item, so the row shows no title.
		holder.title.setText(item != null ? item.title : null);
		// playlist is non-null here, because getItemCount returns 0 when it is null and no row is
		// then bound.
		holder.itemView.setActivated(playlist.isCurrentTrack(position));
	}

	final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
		View.OnCreateContextMenuListener {

		final TextView title;

		RowHolder(final View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			row.setOnClickListener(this);
			// Registering this listener makes a long-press on the row build a context menu for it.
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(final View view) {
			// NO_POSITION: the row is being removed
			if (getAdapterPosition() != RecyclerView.NO_POSITION) {
				clickListener.onTrackSelected(getAdapterPosition());
			}
		}

		@Override
		public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo info) {
			// The position is passed on as it is; for a row being removed it can be
			// RecyclerView.NO_POSITION.
			menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
		}
	}
}
