/*
 * Supplies play cells to a paged drag-and-drop grid. The constructor works out the page count from
 * the highest device key and the page size, then sends the page size to the listener. For each
 * cell the grid asks for, bindCell inflates or reuses a PlayCell, attaches the layout and player
 * core that cellStore holds for that position, and records the layout in a PageInfo for its page.
 * refresh sends the playback flag to the listener.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import app.listener.PlayListener;
import app.model.CellStore;
import app.model.CellView;
import app.model.Device;
import app.model.PageController;
import app.model.PageInfo;
import app.model.WindowPosition;

import com.taltalia.eyehd.fragment.PlaybackFragment;
import com.taltalia.eyehd.utils.Logger;
import com.taltalia.eyehd.widget.playwindow.PageAdapter;
import com.taltalia.eyehd.widget.playwindow.PagedDragDropGrid;
import com.taltalia.eyehd.widget.playwindow.PlayCell;
import com.spcprocloudhd.eyehd.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Supplies play cells to a paged square grid, one page holding pageController.getPageSize()
 * cells.
 */
public class PlayAdapter implements PageAdapter {

	private LayoutInflater inflater;
	private PlayListener listener;
	
	private List<PageInfo> pageList = new ArrayList<PageInfo>();
	private int pageCount;
	/**
	 * Starts at -1 so that the first bindCell always opens a new page.
	 */
	private int currentPage = -1;
	private int gridColumns = -1;
	
	private PageInfo currentPageInfo = null;

	private boolean playbackEnabled = false;
	
	private WindowPosition cellPosition = null;

	private CellStore cellStore;

	private PageController pageController;

	public PlayAdapter(Context context,PageController pageController,PagedDragDropGrid grid, ConcurrentHashMap<Integer,Device> devicelist, CellStore cellStore, PlayListener listener, boolean playbackmode, int lastPageCount) {
		this.pageController = pageController;
		// The grid side is the square root rounded down: a page size of 4 gives 2 and 9 gives 3. A
		// non-square size such as 6 also gives 2, making a 2 x 2 grid.
		this.gridColumns = (int)Math.sqrt(pageController.getPageSize()); 
		this.cellStore = cellStore;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.listener = listener;
		this.playbackEnabled = playbackmode;
		
		int maxChannelId = 0;
		int channelcount = 0;
		int itemCount = pageController.getPageSize();
		// The count comes from the highest key, not the map size. Keys {0, 3, 7} give maxChannelId
		// 7 and channelcount 8.
		for (int nKey :devicelist.keySet()) {
			if (nKey > maxChannelId)
				maxChannelId = nKey;
		}
		channelcount = maxChannelId + 1;
		
		// A positive lastPageCount keeps the previous page count instead of computing a new one.
		if(lastPageCount > 0)
		{
			pageCount = lastPageCount;
		}
		else
		{
			// Ceiling division: 8 channels with a page size of 4 give 2 pages, and 9 give 3. An
			// empty map still gives channelcount 1, and so 1 page.
			if(channelcount != 0 && (channelcount%itemCount == 0)){
				this.pageCount = channelcount/itemCount;
			} else {
				this.pageCount = ((channelcount/itemCount) + 1);
			}
		}
		Logger.info("PlayAdapter pageSize = " + pageCount + ";lastPageSize=" + lastPageCount + "devicelist.size(): " + devicelist.size());
		notifyPageSize();
	}
	
	private PageInfo getPage(int i) {
		return pageList.get(i);
	}

	@Override
	public PlayCell bindCell(int pageIndex, int windowIndex, int position, PlayCell cell) {
		CellHolder holder;
		
		if (cell == null) {
			cell = (PlayCell) inflater.inflate(R.layout.item_play, null);
			holder = new CellHolder();
			holder.layout = (RelativeLayout) cell.findViewById(R.id.rl);
			cell.setTag(holder);
		} else {
			holder = (CellHolder) cell.getTag();
		}

		// One WindowPosition is created once and updated in place, and that same instance is
		// passed to every cell bound afterwards.
		if(cellPosition == null) {
			cellPosition = new WindowPosition(pageIndex, windowIndex, position);	
		} else {
			cellPosition.set(pageIndex, windowIndex, position);
		}
		cell.setOnLayoutListener(listener);
		cell.setWindow(pageController);
		cell.setPosition(cellPosition);
		// Layouts and player cores are keyed by position only, whatever the page or window index.
		cell.bindView(cellStore.getCellViews().get(position), holder.layout);
        // In picture mode, a core is attached only for positions 0 to 3 whose hasFilesMap entry is
        // false.
        if(!PlaybackFragment.isPictureMode ){
            cell.setPlayerCore(cellStore.getPlayers().get(position));
        }else{
            if(PlaybackFragment.hasFilesMap.size() != 0 && position < 4){
                if(!PlaybackFragment.hasFilesMap.get(position))
                    cell.setPlayerCore(cellStore.getPlayers().get(position));
            }
        }
		
		// A PageInfo is appended whenever the page index differs from the previous bind's.
		// moveItem looks pages up by page number in pageList, so the two agree only when each page
		// is bound once, in order from 0.
		if (currentPage != pageIndex) {
			currentPageInfo = new PageInfo();
			currentPage = pageIndex;
			pageList.add(currentPageInfo);
		}
		currentPageInfo.addCell(new CellView(holder.layout, null));
		// Stores this cell's layout under its position, so the next bind at that position attaches
		// this layout.
		cellStore.getCellViews().put(position, holder.layout);
		
		return cell;
	}
	
	class CellHolder {
		RelativeLayout layout;
	}
	
	@Override
	public int getPageCount() {
		return pageCount;
	}

	@Override
	public int getItemCountOfPage(int page) {
		// Every page reports the full page size, the last page included.
		return this.pageController.getPageSize();
	}

	@Override
	public int getRowCount() {
		return gridColumns;
	}

	@Override
	public int getColumnCount() {
		return gridColumns;
	}

	@Override
	public void moveItem(int page, int origin, int destination) {
		getPage(page).moveCell(origin, destination);
	}
	
	@Override
	public void refresh() {
		notifyPlayback();
	}
	
	public void notifyPlayback() {
		// notify the UI Thread to choose our mode
		if(listener != null)
		listener.onCompleted(playbackEnabled);
		else
			Logger.error("Listener is null");
	}
	
	public void notifyPageSize() {
		if(listener != null)
		listener.onStarted(pageController.getPageSize());
		else
			Logger.error("Listener is null");
	}
	
	// can always move items around
	@Override
	public boolean isEditing() {
		return true;
	}

	@Override
	public int getWindowCount() {
		// Every page belongs to a single window.
		return 1;
	}
}
