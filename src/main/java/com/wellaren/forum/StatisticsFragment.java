/*
 * Loads a forum module's statistics in the background and shows them as a list card, or shows an
 * empty view when nothing comes back. onActivityCreated reads the module id, hides both views and
 * starts LoadStatisticsTask. The task shows the progress bar, loads the module config if it is
 * missing, then fetches the statistics. onPostExecute turns each non-null count into a formatted
 * name/value row for StatisticsCard, puts the card on screen and fades the progress bar out. The
 * refresh menu item starts a new load only when no earlier load is still running, and a theme
 * value of "DARK" selects the dark layouts throughout.
 */
package com.wellaren.forum;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.wellaren.context.ApplicationContext;
import com.wellaren.entity.NameValue;
import com.wellaren.entity.forum.ForumModule;
import com.wellaren.entity.forum.ForumStatistics;
import com.wellaren.helper.ColorHelper;
import com.wellaren.helper.ErrorLogger;
import com.wellaren.service.forum.ForumResponse;
import com.wellaren.util.BaseTask;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.moner.maker.predictions.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public final class StatisticsFragment extends Fragment {
	/**
	 * Read from the fragment arguments in onActivityCreated; the task passes it to the session to
	 * load both the config and the statistics.
	 */
	protected long moduleId;
	protected ApplicationContext appContext;

	private CardViewNative statisticsCard;
	private TextView emptyView;
	private ForumModule forum;
	/**
	 * The most recent load; the refresh handler checks its status so that loads do not overlap.
	 */
	private LoadStatisticsTask loadTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Every later callback reads settings and forumSession from this cast context, so onCreate
		// has to run before any of them.
		this.appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Any theme value other than "DARK" falls through to the light layout.
		if (appContext.settings.theme.PrimaryBgColor.equals("DARK")) {
			return inflater.inflate(R.layout.forum_statistics_dark, null);
		} else {
			return inflater.inflate(R.layout.forum_statistics_light, null);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The fragment must be created with a long under ARG_MODULE_ID; getLong returns 0 when
		// that key is absent.
		moduleId = getArguments().getLong("ARG_MODULE_ID");
		this.forum = appContext.forumSession.getModule(moduleId);

		// Views are looked up through the activity, so they must already be in its hierarchy here;
		// both start hidden so nothing but the progress bar shows while loading.
		statisticsCard = (CardViewNative) getActivity().findViewById(R.id.card_statistics_stats);
		statisticsCard.setVisibility(View.GONE);

		emptyView = (TextView) getActivity().findViewById(R.id.empty);
		emptyView.setVisibility(View.GONE);
		loadTask = new LoadStatisticsTask();
		loadTask.execute(new Void[0]);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_statistics_option_menu, menu);

		// Color.parseColor throws on a colour string it cannot parse; the exception is logged and
		// the menu keeps the icon declared in its resource.
		try {
			MenuItem item = menu.findItem(R.id.menu_refresh);
			// Pick the refresh icon that contrasts with the action bar colour
			if (ColorHelper.getForegroundColor(Color.parseColor(appContext.settings.theme.ActionBarBgColor)) == Color.WHITE) {
				item.setIcon(R.drawable.ic_refresh_white_24dp);
			} else {
				item.setIcon(R.drawable.ic_refresh_black_24dp);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_refresh:
			// Pressing refresh while a load is still running does nothing.
			if (loadTask == null || loadTask.status == BaseTask.Status.FINISHED) {
				loadTask = new LoadStatisticsTask();
				loadTask.execute(new Void[0]);
			}
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A result for request code 111 restarts the load directly, without the status check that
		// the refresh item uses.
		if (requestCode == 111) {
			loadTask = new LoadStatisticsTask();
			loadTask.execute(new Void[0]);
		}
	}

	/**
	 * A view animation does not change the view's own visibility, so the bar is hidden once the
	 * fade ends; otherwise it would be drawn at full opacity again.
	 */
	final class FadeOutListener implements Animation.AnimationListener {
		private ProgressBar progressBar;

		public FadeOutListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			this.progressBar.setVisibility(View.GONE);
		}

	}

	/**
	 * items must be assigned before init(), because initChildren iterates over it to build the
	 * rows.
	 */
	public final class StatisticsCard extends CardWithList {
		List<NameValue> items;
		private List<ListObject> rows;

		public final class StatisticsRow extends DefaultListObject {
			public int iconRes;

			public String label;
			public String value;

			public StatisticsRow(Card parentCard) {
				super(parentCard);

				// Rows may show a shortened value, so a tap shows the full value in a long toast.
				this.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(ListObject clickedObject) {
						StatisticsRow statisticsRow = (StatisticsRow) clickedObject;
						Toast.makeText(appContext, statisticsRow.value, Toast.LENGTH_LONG).show();
					}
				});
			}
		}

		public final class StatisticsHeader extends CardHeader {

			public String imageUrl;

			public StatisticsHeader(Context context) {
				super(context, R.layout.forum_statistics_cardwithlist_header_info);
			}

			@Override
			public void setupInnerViewElements(View view) {
				if (view == null) {
					return;
				}

				SimpleDraweeView imageView = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
				if (imageView != null) {
					// A null or empty URL hides the header icon instead of loading it.
					if (TextUtils.isEmpty(imageUrl)) {
						imageView.setVisibility(View.GONE);
					} else {
						try {
							AbstractDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder()
									.setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(this.imageUrl)).build());
							// Animated images are not played automatically and show only their
							// first frame.
							builder.setAutoPlayAnimations(false);
							// Passing the old controller lets Fresco reuse it when the header is
							// bound again.
							imageView.setController(((PipelineDraweeControllerBuilder) builder)
									.setOldController(imageView.getController()).build());
						} catch (Exception ex) {
							ErrorLogger.log(ex);
						}
					}
				}

				TextView txtHeader = (TextView) view.findViewById(R.id.card_header_title);
				if (txtHeader != null) {
					txtHeader.setText(mTitle);
					if (appContext.settings.theme.PrimaryBgColor.equals("DARK")) {
						txtHeader.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
					} else {
						txtHeader.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
					}
				}
			}
		}

		public StatisticsCard(Context context) {
			super(context);
		}

		@Override
		protected CardHeader initCardHeader() {
			StatisticsHeader header = new StatisticsHeader(this.getContext());
			header.setTitle(getString(R.string.statistics));
			return header;
		}

		@Override
		protected void initCard() {
			a(false);
		}

		@Override
		protected List<ListObject> initChildren() {
			// The rows are rebuilt on every init, one per item and in the same order as items;
			// every row gets the same list icon.
			this.rows = new ArrayList<>();

			for (NameValue item : this.items) {
				StatisticsRow row = new StatisticsRow(this);
				row.label = item.name;
				row.value = item.value;
				row.iconRes = R.drawable.ic_view_list_grey600_18dp;

				rows.add(row);
			}

			return rows;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View setupChildView(ListObject oRow, View convertView) {
			TextView txtLabel = (TextView) convertView.findViewById(R.id.row_label);
			TextView txtValue = (TextView) convertView.findViewById(R.id.row_value);
			ImageView iconView = (ImageView) convertView.findViewById(android.support.v4.R.id.icon);

			StatisticsRow rowObj = (StatisticsRow) oRow;

			txtLabel.setText(rowObj.label);
			// Values longer than 20 characters are cut: a 25-character value shows its first 19
			// characters followed by "...".
			if (rowObj.value.length() > 20) {
				txtValue.setText(rowObj.value.substring(0, 19) + "...");
			} else {
				txtValue.setText(rowObj.value);
			}
			iconView.setImageResource(rowObj.iconRes);
			// A semi-transparent blue tint with alpha 200 of 255 is drawn over the grey icon.
			iconView.setColorFilter(Color.argb(200, 60, 178, 239));

			return convertView;
		}

		@Override
		public int getChildLayoutId() {
			if (appContext.settings.theme.PrimaryBgColor.equals("DARK")) {
				return R.layout.forum_statistics_cardwithlist_item_dark;
			} else {
				return R.layout.forum_statistics_cardwithlist_item_light;
			}
		}
	}

	private final class LoadStatisticsTask extends BaseTask {

		/**
		 * Runs on the background thread. Any exception is logged and turned into a null result,
		 * which onPostExecute handles as a failed load.
		 */
		private ForumResponse<ForumStatistics> fetchStatistics() {
			try {
				// Load the forum configuration before requesting statistics
				if (forum.config == null) {
					appContext.forumSession.loadConfig(moduleId);
				}

				return appContext.forumSession.getStatistics(moduleId);
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
			return null;
		}

		@Override
		protected Object doInBackground() {
			return this.fetchStatistics();
		}

		@Override
		protected void onPostExecute(Object result) {
			@SuppressWarnings("unchecked")
			ForumResponse<ForumStatistics> response = (ForumResponse<ForumStatistics>) result;
			// If the fragment has been detached during the load, the result is dropped, because
			// getString and the views need an attached fragment.
			if (!isAdded())
				return;

			if (response != null && response.success && response.data != null) {
				// A default DecimalFormat groups digits by locale, so 1234567 becomes "1,234,567"
				// in an English locale.
				DecimalFormat formatter = new DecimalFormat();

				List<NameValue> items = new ArrayList<>();

				// Each statistic that is absent is skipped; the ones present keep this fixed
				// order, from threads through guests online.
				if (response.data.totalThreads != null) {
					NameValue item = new NameValue();
					item.name = getString(R.string.total_threads);
					item.value = formatter.format(response.data.totalThreads);
					items.add(item);
				}
				if (response.data.totalPosts != null) {
					NameValue item = new NameValue();
					item.name = getString(R.string.total_posts);
					item.value = formatter.format(response.data.totalPosts);
					items.add(item);
				}
				if (response.data.totalMembers != null) {
					NameValue item = new NameValue();
					item.name = getString(R.string.total_members);
					item.value = formatter.format(response.data.totalMembers);
					items.add(item);
				}
				if (response.data.activeMembers != null) {
					NameValue item = new NameValue();
					item.name = getString(R.string.active_members);
					item.value = formatter.format(response.data.activeMembers);
					items.add(item);
				}
				if (response.data.totalOnline != null) {
					NameValue item = new NameValue();
					item.name = getString(R.string.total_online);
					item.value = formatter.format(response.data.totalOnline);
					items.add(item);
				}
				if (response.data.guestOnline != null) {
					NameValue item = new NameValue();
					item.name = getString(R.string.guest_online);
					item.value = formatter.format(response.data.guestOnline);
					items.add(item);
				}

				// A successful response in which all six counts are null still shows the empty
				// view.
				if (items.size() > 0) {
					StatisticsCard card = new StatisticsCard(appContext);
					card.items = items;

					card.init();

					// The first load sets the card; later loads replace the one already shown.
					if (statisticsCard.getCard() == null) {
						statisticsCard.setCard(card);
					} else {
						statisticsCard.replaceCard(card);
					}

					statisticsCard.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				} else {
					statisticsCard.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}
			} else {
				statisticsCard.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);

				// On failure, the server message is shown only when it is non-empty.
				if (response != null && response.message != null && response.message.length() > 0) {
					Toast.makeText(getActivity(), response.message, Toast.LENGTH_LONG).show();
				}
			}
			try {
				// getView is null once the view has been destroyed; in that case the progress bar
				// is left as it is.
				if (getView() != null) {
					ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
					Animation fadeoutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
					fadeoutAnimation.setAnimationListener(new FadeOutListener(progressBar));
					progressBar.startAnimation(fadeoutAnimation);
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPreExecute() {
			// If the view is gone, getView returns null and the resulting exception is logged
			// instead of stopping the load.
			try {
				ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
				progressBar.setVisibility(View.VISIBLE);
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}
	}

}
