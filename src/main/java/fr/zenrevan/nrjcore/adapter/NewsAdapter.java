/*
 * Supplies news rows from CommonData.getNews(). On phones each row is one ParsableNews. On tablets
 * the constructor builds mNewsList, whose first entry is a two-element array holding the first two
 * news followed by the remaining news one per row, and row 0 is shown as a double cell with two
 * clickable halves. The tablet layout, view and dimension ids are looked up by name at runtime.
 * getView picks the cell kind by position, reuses a view only when its tag holds the matching
 * holder class, binds the text and headers according to device and the is_rireetchansons flag, and
 * loads pictures via ImageLoader from URLs built by ImageUtil.getContenuUrl. Clicks on a news item
 * are passed to MusiqueActivity.onListItemClickNews.
 */
package fr.zenrevan.nrjcore.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import fr.zenrevan.nrjcore.R;
import fr.zenrevan.nrjcore.activity.MusiqueActivity;
import fr.zenrevan.nrjcore.common.CommonData;
import fr.zenrevan.nrjcore.model.ParsableNews;
import fr.zenrevan.nrjcore.util.ImageUtil;
import fr.zenrevan.nrjcore.util.RSLog;

import java.util.ArrayList;
import java.util.List;

public class NewsAdapter extends BaseAdapter {

	/**
	 * Built per instance from the runtime class name.
	 */
	private final String TAG = getClass().getName();

	private final LayoutInflater mLayoutInflater;

	private List<ParsableNews> mNews;

	private Context mContext;

	/**
	 * Scaled size of the list-cell picture, computed once and reused for every URL built in the
	 * normal branch.
	 */
	private int mWidthNews;

	private int mHeightNews;

	/**
	 * Resource ids resolved by name, and only on tablets; on phones they stay 0 and only the
	 * tablet branch reads them.
	 */
	int cellFirstNewsLayoutId;
	int firstNewsLayoutId;
	int firstPictureId;
	int firstDateId;
	int firstTitleId;
	int firstSumupId;
	int secondNewsLayoutId;
	int secondPictureId;
	int secondDateId;
	int secondTitleId;
	int secondSumupId;
	int firstNewsImageWidthId;
	int firstNewsImageHeightId;

	/**
	 * Tablet-only row list; it stays null on phones, where rows come straight from mNews.
	 */
	List<Object> mNewsList;

	public NewsAdapter(final Context context) {
		this.mContext = context;
		this.mNews = CommonData.getNews();
		this.mLayoutInflater = LayoutInflater.from(context);
		this.mWidthNews = ImageUtil.getScaledDimensionFromResources(mContext,
				R.dimen.news_cell_image_width);
		this.mHeightNews = ImageUtil.getScaledDimensionFromResources(mContext,
				R.dimen.news_cell_image_height);
		if (CommonData.runOnTablet) {
			cellFirstNewsLayoutId = mContext.getResources().getIdentifier(
					"cell_first_news_layout", "layout",
					mContext.getApplicationInfo().packageName);
			firstNewsLayoutId = mContext.getResources().getIdentifier(
					"relative_layout_first_news", "id",
					mContext.getApplicationInfo().packageName);
			firstPictureId = mContext.getResources().getIdentifier(
					"imageview_first_news_picture", "id",
					mContext.getApplicationInfo().packageName);
			firstDateId = mContext.getResources().getIdentifier(
					"textview_first_news_date", "id",
					mContext.getApplicationInfo().packageName);
			firstTitleId = mContext.getResources().getIdentifier(
					"textview_first_news_title", "id",
					mContext.getApplicationInfo().packageName);
			firstSumupId = mContext.getResources().getIdentifier(
					"textview_first_news_sumup", "id",
					mContext.getApplicationInfo().packageName);
			secondNewsLayoutId = mContext.getResources().getIdentifier(
					"relative_layout_second_news", "id",
					mContext.getApplicationInfo().packageName);
			secondPictureId = mContext.getResources().getIdentifier(
					"imageview_second_news_picture", "id",
					mContext.getApplicationInfo().packageName);
			secondDateId = mContext.getResources().getIdentifier(
					"textview_second_news_date", "id",
					mContext.getApplicationInfo().packageName);
			secondTitleId = mContext.getResources().getIdentifier(
					"textview_second_news_title", "id",
					mContext.getApplicationInfo().packageName);
			secondSumupId = mContext.getResources().getIdentifier(
					"textview_second_news_sumup", "id",
					mContext.getApplicationInfo().packageName);
			firstNewsImageWidthId = mContext.getResources().getIdentifier(
					"cell_first_news_image_width", "dimen",
					mContext.getApplicationInfo().packageName);
			firstNewsImageHeightId = mContext.getResources().getIdentifier(
					"cell_first_news_image_height", "dimen",
					mContext.getApplicationInfo().packageName);
			this.mNewsList = new ArrayList<Object>();
			ParsableNews[] firstAndSecondNews = new ParsableNews[2];
			// With fewer than two news, mNewsList stays empty and the tablet list has no rows.
			// With 5 news it holds 4 rows: [n0, n1], n2, n3, n4.
			if (mNews.size() >= 2) {
				firstAndSecondNews[0] = mNews.get(0);
				firstAndSecondNews[1] = mNews.get(1);
				mNewsList.add(firstAndSecondNews);
				for (int i = 2; i < mNews.size(); i++) {
					mNewsList.add(mNews.get(i));
				}
			}
		}
		RSLog.d(TAG, "cell used: R.layout."
				+ "cell_news_layout");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getCount()
	 */
	public int getCount() {
		if (CommonData.runOnTablet) {
			// On tablets the count is the size of the built list, which is one less than the
			// number of news when there are at least two.
			return mNews != null ? mNewsList.size() : 0;
		} else
			return mNews != null ? mNews.size() : 0;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItem(int)
	 */
	public Object getItem(final int position) {
		if (CommonData.runOnTablet) {
			return mNewsList.get(position);
		} else
			return mNews.get(position);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItemId(int)
	 */
	public long getItemId(final int position) {
		return position;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	@Override
	public View getView(final int position, View v, final ViewGroup parent) {

		ViewHolder holder;

		/*
		 * Si aspect storefront tablette et que la cellule est la première
		 * cellule de la liste Alors ajouter deux news dans la cellule (non
		 * cliquable)
		 */
		if (CommonData.runOnTablet && position == 0) {
			try {
				FirstItemViewHolder firstItemHolder;
				// A recycled normal news cell carries a ViewHolder tag, so it is not reused here
				// and a fresh double cell is inflated.
				if (v == null || !(v.getTag() instanceof FirstItemViewHolder)) {
					v = mLayoutInflater.inflate(cellFirstNewsLayoutId, parent,
							false);

					/*
					 * Set listener so that no clik on background calls first
					 * element click listener
					 */
					v.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Don't do anything
						}
					});

					// initialiser le premier viewHolder
					firstItemHolder = new FirstItemViewHolder();

					ParsableNews[] twofirstNews = (ParsableNews[]) getItem(position);
					firstItemHolder.firstNews = twofirstNews[0];
					firstItemHolder.firstNewsLayout = (RelativeLayout) v
							.findViewById(firstNewsLayoutId);// first news
																// relativeLayout
					firstItemHolder.firstDate = (TextView) v
							.findViewById(firstDateId);
					firstItemHolder.firstPicture = (ImageView) v
							.findViewById(firstPictureId);
					firstItemHolder.firstTitle = (TextView) v
							.findViewById(firstTitleId);
					firstItemHolder.firstSumup = (TextView) v
							.findViewById(firstSumupId);
					// Second News
					firstItemHolder.secondNews = twofirstNews[1];
					firstItemHolder.secondNewsLayout = (RelativeLayout) v
							.findViewById(secondNewsLayoutId);
					firstItemHolder.secondDate = (TextView) v
							.findViewById(secondDateId);
					firstItemHolder.secondPicture = (ImageView) v
							.findViewById(secondPictureId);
					firstItemHolder.secondTitle = (TextView) v
							.findViewById(secondTitleId);
					firstItemHolder.secondSumup = (TextView) v
							.findViewById(secondSumupId);

					v.setTag(firstItemHolder);
				} else {
					firstItemHolder = (FirstItemViewHolder) v.getTag();
				}

				// set fist and second news from data
				// First News
				ParsableNews[] twofirstNews = (ParsableNews[]) getItem(position);
				final ParsableNews firstNews = twofirstNews[0];
				firstItemHolder.firstNews = firstNews;
				firstItemHolder.firstDate.setText(firstNews.getPubDate());
				// Date hiding is decided by a boolean resource of the build, not by the news data.
				if (mContext.getResources().getBoolean(R.bool.is_rireetchansons)) 
					firstItemHolder.firstDate.setVisibility(View.GONE);

				firstItemHolder.firstTitle.setText(firstNews.title);
				firstItemHolder.firstSumup.setText(firstNews.sumup);
				// The listener captures the final firstNews of this bind, so a click opens the
				// news currently shown.
				firstItemHolder.firstNewsLayout
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								RSLog.v(TAG, "onClick first news");
								// Setting item as selected news to display parsable object in news detail activity
								MusiqueActivity
										.onListItemClickNews(firstNews);
							}
						});
				// The old bitmap is cleared first so the cell does not show a previous picture
				// while the new one loads.
				firstItemHolder.firstPicture.setImageBitmap(null);
				 // The URL is requested at the first-news dimension resources, scaled on each
				 // bind; the second news uses the same size.
				 String url = ImageUtil.getContenuUrl(firstNews.pictureHD,
				 "png", ImageUtil.getScaledDimensionFromResources(mContext, firstNewsImageWidthId), ImageUtil.getScaledDimensionFromResources(mContext, firstNewsImageHeightId), 0,
				 0, mContext);
				ImageLoader.getInstance().displayImage(url,
						firstItemHolder.firstPicture);

				// Second News
				final ParsableNews secondNews = twofirstNews[1];
				firstItemHolder.secondNews = secondNews;
				firstItemHolder.secondDate.setText(secondNews.getPubDate());
				if (mContext.getResources().getBoolean(R.bool.is_rireetchansons)) 
					firstItemHolder.secondDate.setVisibility(View.GONE);			
				firstItemHolder.secondTitle.setText(secondNews.title);
				firstItemHolder.secondSumup.setText(secondNews.sumup);
				firstItemHolder.secondNewsLayout
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								RSLog.v(TAG, "onClick second news");
								// Setting item as selected news to display
								// parsable object in news detail activity
								MusiqueActivity
										.onListItemClickNews(secondNews);
							}
						});
				 String url2 = ImageUtil.getContenuUrl(secondNews.pictureHD,
				 "png", ImageUtil.getScaledDimensionFromResources(mContext, firstNewsImageWidthId), ImageUtil.getScaledDimensionFromResources(mContext, firstNewsImageHeightId), 0,
				 0, mContext);
				// Cleared before loading, as for the first picture.
				firstItemHolder.secondPicture.setImageBitmap(null);
				ImageLoader.getInstance().displayImage(url2,
						firstItemHolder.secondPicture);

			} catch (IndexOutOfBoundsException e) {
				// An out-of-range lookup is logged and the view is returned partly bound.
				RSLog.e(TAG, "IndexOutOfBoundsException", e);
			}
		} else {
			try {

				// Reuse requires a ViewHolder tag, so the tablet double cell is never rebound as a
				// normal row.
				if (v == null || !(v.getTag() instanceof ViewHolder)) {
					v = mLayoutInflater.inflate(R.layout.cell_news_layout,
							parent, false);
					holder = new ViewHolder();
					final ParsableNews news = (ParsableNews) getItem(position);
					holder.news = news;
					holder.header = (TextView) v
							.findViewById(R.id.cell_news_header);// header
					holder.picture = (ImageView) v
							.findViewById(R.id.image_news_picture);// mediaView
					holder.title = (TextView) v
							.findViewById(R.id.textview_news_title);
					holder.sumup = (TextView) v
							.findViewById(R.id.textview_news_sumup);
					v.setTag(holder);
				} else {
					holder = (ViewHolder) v.getTag();
				}

				// Looked up again on every bind because the holder may come from a recycled cell
				// that showed another news.
				final ParsableNews news = (ParsableNews) getItem(position);
				holder.news = news;

				holder.title.setText(news.title);

				holder.sumup.setText(news.sumup);

				/* =====Header===== */
				// CellHeader
				if (!mContext.getResources().getBoolean(
						R.bool.is_rireetchansons)) {
					// if regular application
					if (CommonData.runOnTablet) {
						// tablet is running => header tag cell with date
						holder.header.setText((news.getPubDate()));
						holder.header.setVisibility(View.VISIBLE);
					} else // smartphone running
					if (position != 0
							&& !((ParsableNews) getItem(position - 1))
									.getPubDate()
									.equalsIgnoreCase(news.getPubDate())) {
						holder.header.setText(news.getPubDate());
						holder.header.setVisibility(View.VISIBLE);
					} else {
						holder.header.setVisibility(View.GONE);
					}
				} else {
					// else if rireetchansons
					if (CommonData.runOnTablet) {
						holder.header.setVisibility(View.GONE);
					} else {

						// smartphone running => header tag cell with first
						// letter of title
						if (position != 0
								&& ((ParsableNews) getItem(position - 1)).title
										.charAt(0) != news.title.charAt(0)) {
							holder.header.setText(news.title.substring(0, 1));
							holder.header.setVisibility(View.VISIBLE);
						} else {
							holder.header.setVisibility(View.GONE);
						}
					}
				}

				// Query the necessary image.
				String url = ImageUtil.getContenuUrl(news.pictureHD, "png",
						mWidthNews, mHeightNews, 0, 0, mContext);

				// Cleared before loading so a recycled cell's old picture is not shown meanwhile.
				holder.picture.setImageBitmap(null);
				ImageLoader.getInstance().displayImage(url, holder.picture);
			} catch (IndexOutOfBoundsException e) {
				// Logged only; v is still returned to the list.
				RSLog.e(TAG, "IndexOutOfBoundsException", e);
			}
		}
		return v;
	}

	/**
	 * Class used when running tablet aspect to modelize how an item news looks
	 * like
	 * 
	 */
	private static class FirstItemViewHolder {
		RelativeLayout firstNewsLayout;
		TextView firstDate;
		ParsableNews firstNews;
		ImageView firstPicture;
		TextView firstTitle;
		TextView firstSumup;
		RelativeLayout secondNewsLayout;
		TextView secondDate;
		ParsableNews secondNews;
		ImageView secondPicture;
		TextView secondTitle;
		TextView secondSumup;
	}

	/**
	 * Classe destinée à rassembler les différents widgets composant la vue pour
	 * conserver leur référence.
	 */
	private static class ViewHolder {
		TextView header;
		ParsableNews news;
		ImageView picture;
		TextView title;
		TextView sumup;
	}
}
