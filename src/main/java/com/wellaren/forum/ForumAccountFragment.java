/*
 * Shows a forum module's account screen as two cards: one holds account actions that depend on
 * sign-in state, the other holds forum-wide options. Taps on their rows open the matching forum
 * activities. When the host activity is created, the module is looked up by the id in the fragment
 * arguments and both card views are hidden. A LoadAccountTask then loads any missing config and
 * user data in the background, signing in again from stored credentials when there is no session.
 * When it finishes, fresh cards are built from the module's current state and swapped into the
 * views, and the progress bar fades out. A refresh, a result with request code 111 and a confirmed
 * sign-out on a non-main host all rerun that load.
 */
package com.wellaren.forum;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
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

import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSettingsActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.entity.forum.ForumModule;
import com.wellaren.fragment.BaseFragment;
import com.wellaren.helper.ColorHelper;
import com.wellaren.helper.ErrorLogger;
import com.wellaren.util.BaseTask;
import com.facebook.common.util.UriUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.moner.maker.predictions.R;

import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own SearchView listener, so query submits and closes from the action-bar search box
 * come back to this fragment.
 */
public final class ForumAccountFragment extends BaseFragment implements SearchView.OnCloseListener, SearchView.OnQueryTextListener {
    /**
     * Taken from the host activity in onCreate. It gives access to theme settings, the forum
     * session and the credential store used throughout.
     */
    protected ApplicationContext appContext;
    private CardViewNative      accountCard;
    private CardViewNative      forumCard;
    private ForumModule         module;

    /**
     * Read from the ARG_MODULE_ID argument in onActivityCreated. It is passed on to every forum
     * activity started from here and to the session calls.
     */
    protected long              moduleId;
    /**
     * The most recent load. The refresh menu item checks its status so two loads are not started
     * at once.
     */
    private LoadAccountTask     loadTask;
    /**
     * Stays null until onCreateOptionsMenu runs. onQueryTextSubmit collapses it, which is only
     * reachable once the menu and search view exist.
     */
    protected MenuItem          searchItem              = null;
    private SearchView	   searchView;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	this.setHasOptionsMenu(true);

	// Needs an attached activity, which onCreate guarantees. It must run before onCreateView,
	// which reads the theme through appContext.
	appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
	    final Bundle savedInstanceState) {
	// The theme's primary background value picks between the dark and light layouts. Any value
	// other than exactly "DARK" gets the light one.
	if (appContext.settings.theme.PrimaryBgColor.equals("DARK")) {
	    return inflater.inflate(R.layout.forum_account_dark, null);
	} else {
	    return inflater.inflate(R.layout.forum_account_light, null);
	}
    }

    @Override
    public final void onActivityCreated(final Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    
    	// The fragment must be created with an arguments bundle holding ARG_MODULE_ID. Without a
    	// bundle, getArguments() returns null and this line throws.
    	this.moduleId = getArguments().getLong("ARG_MODULE_ID");
    	this.module = appContext.forumSession.getModule(moduleId);
    
    	// Both card views come from the activity's view tree and start GONE. They only become
    	// visible in LoadAccountTask.onPostExecute, so an empty or half-built card is never shown.
    	this.accountCard = (CardViewNative) getActivity().findViewById(R.id.card_account);
    	accountCard.setVisibility(View.GONE);
    
    	this.forumCard = (CardViewNative) getActivity().findViewById(R.id.card_forum);
    	forumCard.setVisibility(View.GONE);
    
    	// A new task is created for each load, because a BaseTask instance is executed only once
    	// here.
    	loadTask = new LoadAccountTask();
    	loadTask.execute(new Void[0]);
    }

	@Override
	public final void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_browse_option_menu, menu);
		try {
			MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
			searchItem = menu.findItem(R.id.menu_search);

			// search
			if ((!module.isGuestSearchEnabled() && !module.isSignedIn())
					|| !(getActivity() instanceof MainActivity)) {
				searchItem.setVisible(false);
			} else {
				searchItem.setVisible(true);

				// The action view is the SearchView declared for this item in the menu resource.
				// Failures while setting it up are logged so the icons below are still set.
				searchView = (SearchView) searchItem.getActionView();
				try {
					searchView.setIconifiedByDefault(true);
					searchView.setQueryHint(getString(R.string.search_hint));

					SearchManager searchManager = (SearchManager) appContext
							.getSystemService(Context.SEARCH_SERVICE);
					if (null != searchManager) {
						// Links the box to the host activity's searchable configuration when the
						// search service is available.
						SearchableInfo searchable = searchManager
								.getSearchableInfo(getActivity()
										.getComponentName());
						searchView.setSearchableInfo(searchable);
					}
					searchView.setOnQueryTextListener(this);
					searchView.setOnCloseListener(this);
				} catch (Exception ex) {
					ErrorLogger.log(ex);
				}

				// Color.parseColor throws on a malformed theme color. The outer catch then logs
				// it, and both items keep their default icons.
				int actionBarBgColor = Color.parseColor(appContext.settings.theme.ActionBarBgColor);
				// White icons are used when ColorHelper's foreground color for the action-bar
				// background is white, and black ones otherwise. The icons are only set on this
				// branch, where search is visible.
				if (ColorHelper.getForegroundColor(actionBarBgColor) == Color.WHITE) {
					refreshItem.setIcon(R.drawable.ic_refresh_white_24dp);
					searchItem.setIcon(R.drawable.ic_search_white_24dp);
				} else {
					refreshItem.setIcon(R.drawable.ic_refresh_black_24dp);
					searchItem.setIcon(R.drawable.ic_search_black_24dp);
				}
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
	switch (item.getItemId()) {
	case R.id.menu_refresh:
	    // A refresh is ignored while a load is still running. It only starts a new task when there
	    // is none yet or the last one has reached FINISHED.
	    if ((loadTask == null) || (loadTask.status == BaseTask.Status.FINISHED)) {
		loadTask = new LoadAccountTask();
		loadTask.execute(new Void[0]);
	    }
	    break;
	}

	// The superclass is called even after a refresh, so the result is whatever the base handling
	// returns.
	return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);

	// Only request code 111 triggers a reload here. Other results reach this method without
	// changing the cards.
	if (requestCode == 111) {
	    loadTask = new LoadAccountTask();
	    loadTask.execute(new Void[0]);
	}
    }
    
    @Override
    public final boolean onQueryTextSubmit(String query) {
        // The query and module id travel as extras to ForumSearchActivity. The search box
        // collapses afterwards so the action bar returns to its normal state.
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        appContext.startActivity(intent);
        searchItem.collapseActionView();
        
        // Returning true marks the submit as handled, so SearchView does not also launch its own
        // search intent.
        return true;
    }

    @Override
    public final boolean onQueryTextChange(final String newText) {
        // Returning false leaves text changes to SearchView's default behaviour, since there are
        // no live suggestions here.
        return false;
    }

    @Override
    public final boolean onClose() {
        // Returning false lets SearchView clear and iconify itself as it normally does when
        // closed.
        return false;
    }

    /**
     * A card listing the account actions that fit the module's current sign-in state and features.
     * A new instance is built on every load, so the rows reflect the state at that moment.
     */
    public final class AccountCard extends it.gmariotti.cardslib.library.prototypes.CardWithList {

	private List<it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject> items;

	public AccountCard(final Context context) {
	    super(context);
	}

	@Override
	protected final it.gmariotti.cardslib.library.internal.CardHeader initCardHeader() {
	    AccountHeaderCard header = new AccountHeaderCard(getContext());
            // The user's name is the title only when signed in with a non-empty name, and the
            // avatar URL is copied with it. Otherwise the generic account label is used and
            // avatarUrl stays null, so the header shows the default avatar.
            if (module.isSignedIn() && !TextUtils.isEmpty(module.user.userName)) {
                header.setTitle(module.user.userName);
                header.avatarUrl = module.user.avatarUrl;
            } else {
                header.setTitle(getString(R.string.account));
            }
                        
	    return header;
	}

	@Override
	protected final void initCard() {
	    a(false);

	}

	@Override
	protected final List<it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject> initChildren() {
	    // Rows are added in a fixed order. When signed out, the order is sign in, then sign up if
	    // the config's signUpEnabled is "1". When signed in, it is messages and conversations
	    // (each only if supported), then profile, then sign out. Example: signed in, messages
	    // supported, conversations not, gives messages, profile, sign out.
	    items = new ArrayList<it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject>();

	    if (!module.isSignedIn()) {
		AccountItem signInItem = new AccountItem(this);
		signInItem.label = getString(R.string.sign_in);
		signInItem.action = "SIGNIN";
		signInItem.iconRes = R.drawable.ic_person_grey600_18dp;
		items.add(signInItem);
	    }

	    // A null config or a null or non-"1" signUpEnabled hides sign-up. This happens when the
	    // config has not loaded yet.
	    if (!module.isSignedIn() && module.config != null && module.config.signUpEnabled != null
		    && module.config.signUpEnabled.equals("1")) {
		AccountItem signUpItem = new AccountItem(this);
		signUpItem.label = getString(R.string.sign_up);
		signUpItem.action = "SIGNUP";
		signUpItem.iconRes = R.drawable.ic_person_grey600_18dp;
		items.add(signUpItem);
	    }

	    if (module.isSignedIn() && module.supportsMessages()) {
		AccountItem messagesItem = new AccountItem(this);
		messagesItem.label = getString(R.string.messages);
		messagesItem.action = "MESSAGE";
		messagesItem.iconRes = R.drawable.ic_message_grey600_18dp;
		items.add(messagesItem);
	    }

	    if (module.isSignedIn() && module.supportsConversations()) {
		AccountItem conversationsItem = new AccountItem(this);
		conversationsItem.label = getString(R.string.conversations);
		conversationsItem.action = "CONVERSATION";
		conversationsItem.iconRes = R.drawable.ic_message_grey600_18dp;
		items.add(conversationsItem);
	    }

	    if (module.isSignedIn()) {
		AccountItem profileItem = new AccountItem(this);
		profileItem.label = getString(R.string.profile);
		profileItem.action = "PROFILE";
		profileItem.iconRes = R.drawable.ic_account_circle_grey600_48dp;
		items.add(profileItem);
	    }

	    if (module.isSignedIn()) {
		AccountItem signOutItem = new AccountItem(this);
		signOutItem.label = getString(R.string.sign_out);
		signOutItem.action = "SIGNOUT";
		signOutItem.iconRes = R.drawable.ic_person_grey600_18dp;
		items.add(signOutItem);
	    }

	    return items;
	}

	@Override
	public final View setupChildView(final it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject accountItem, final View view) {
	    final TextView label = (TextView) view.findViewById(R.id.row_label);
	    final TextView value = (TextView) view.findViewById(R.id.row_value);
	    final ImageView icon = (ImageView) view.findViewById(android.support.v4.R.id.icon);
	    // The cast holds because initChildren only ever adds AccountItem rows to this card.
	    final AccountItem item = (AccountItem) accountItem;

	    label.setText(item.label);
	    value.setText(item.value);
	    icon.setImageResource(item.iconRes);
	    // Tints every row icon with the same partly transparent color, so the grey drawables share
	    // one look.
	    icon.setColorFilter(Color.argb(200, 60, 178, 239));
	    return view;
	}

	@Override
	public final int getChildLayoutId() {
	    if (appContext.settings.theme.PrimaryBgColor.equals("DARK")) {
		return R.layout.forum_account_cardwithlist_item_dark;
	    } else {
		return R.layout.forum_account_cardwithlist_item_light;
	    }
	}

	/**
	 * One row of the account card. The action string decides what a tap does in the click listener
	 * set up in the constructor.
	 */
	public final class AccountItem extends it.gmariotti.cardslib.library.prototypes.CardWithList.DefaultListObject {
	    public String	label;
	    public String	value;
	    public int		iconRes;
	    public String	action;

	    public AccountItem(final it.gmariotti.cardslib.library.internal.Card parentCard) {
		super(parentCard);
		// Each row registers its own listener, and the listener dispatches on the tapped item's
		// action string. An action with no matching branch does nothing.
		setOnItemClickListener(new it.gmariotti.cardslib.library.prototypes.CardWithList.OnItemClickListener() {
		    @Override
		    public final void onItemClick(it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject accountItem) {
			final AccountItem item = (AccountItem) accountItem;
			if (item.action.equals("MESSAGE")) {
			    Intent intent = new Intent(appContext, ForumMessageActivity.class);
			    intent.putExtra("ARG_MODULE_ID", moduleId);
			    appContext.startActivity(intent);
			} else if (item.action.equals("CONVERSATION")) {
                            Intent intent = new Intent(appContext, ForumConversationActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);			    
			} else if (item.action.equals("SETTINGS")) {
                            Intent intent = new Intent(appContext, ForumSettingsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
			} else if (item.action.equals("PEOPLE")) {
                            Intent intent = new Intent(appContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
			} else if (item.action.equals("PROFILE")) {
			    // Sign-in is checked again at tap time, because the list may have been built
			    // before a sign-out. The profile extras read module.user, which sign-out sets to
			    // null.
			    if (module.isSignedIn()) {
				Intent intent = new Intent(appContext, ForumProfileActivity.class);
				intent.putExtra("ARG_MODULE_ID", moduleId);
				intent.putExtra("ARG_USER_NAME", module.user.userName);
				intent.putExtra("ARG_USER_ID", module.user.userId);
				appContext.startActivity(intent);
			    }
			} else if (item.action.equals("SIGNIN")) {
                            Intent intent = new Intent(appContext, ForumSignInActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            // Sign-in and sign-up are started through the host activity with
                            // request codes 3 and 7, so their results are delivered to that
                            // activity.
                            getActivity().startActivityForResult(intent, 3);
			} else if (item.action.equals("SIGNUP")) {
                            Intent intent = new Intent(appContext, ForumSignUpActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivityForResult(intent, 7);
			} else if (item.action.equals("SIGNOUT")) {
			    // Sign-out only happens after confirmation. The negative button has no listener
			    // and just dismisses the dialog.
			    new AlertDialog.Builder(getActivity())
				    .setIcon(android.R.drawable.ic_dialog_alert)
				    .setMessage(getString(R.string.sign_out_prompt))
				    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
					    // Clears the user before refreshNavigation (or, on another host, a reload)
					    // so the screen reflects the signed-out state immediately. ClearSessionTask
					    // runs in the background and is not awaited.
					    module.user = null;
					    // Stored credentials are cleared, so a later load does not sign in again
					    // with them.
					    appContext.credentialStore.setUserName(module, null);
					    appContext.credentialStore.setPassword(module, null);
					    new ClearSessionTask().execute(new Void[0]);
					    if (getActivity() instanceof MainActivity) {
						((MainActivity) getActivity()).refreshNavigation();
					    } else {
						loadTask = new LoadAccountTask();
						loadTask.execute(new Void[0]);
					    }
					}
				    })
				    .setNegativeButton(getString(R.string.no), null).show();
			}
		    }
		});
	    }
	}

	/**
	 * The account card's header, with the title and avatar. avatarUrl has to be set before the
	 * header is laid out, which initCardHeader does.
	 */
	public final class AccountHeaderCard extends it.gmariotti.cardslib.library.internal.CardHeader {
            public String avatarUrl;
            
	    public AccountHeaderCard(final Context context) {
		super(context, R.layout.forum_account_cardwithlist_header_main);
	    }

	    @Override
	    public final void setupInnerViewElements(final View view) {
		if (view != null) {
		    final SimpleDraweeView avatar = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
                    if (avatar != null) {
                        try {
                            // An empty or null avatarUrl shows the bundled default avatar that
                            // matches the theme. Otherwise the URL is parsed and loaded through
                            // Fresco. Any failure here is logged and leaves the title setup below
                            // unaffected.
                            if (TextUtils.isEmpty(avatarUrl)) {
                                if (appContext.settings.theme.PrimaryBgColor.equals("DARK")) {
                                    AbstractDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder().setImageRequest(ImageRequestBuilder.newBuilderWithSource(UriUtil.getUriForResourceId(R.drawable.default_avatar_dark)).build());
                                    // Animated avatars are not auto-played.
                                    builder.setAutoPlayAnimations(false);
                                    // Passing the current controller as the old one lets Fresco
                                    // reuse it when the header is bound again.
                                    avatar.setController(((PipelineDraweeControllerBuilder) builder).setOldController(avatar.getController()).build());
                                } else {
                                    AbstractDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder().setImageRequest(ImageRequestBuilder.newBuilderWithSource(UriUtil.getUriForResourceId(R.drawable.default_avatar_light)).build());
                                    builder.setAutoPlayAnimations(false);
                                    avatar.setController(((PipelineDraweeControllerBuilder) builder).setOldController(avatar.getController()).build());
                                }                                
                            } else {
                                AbstractDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder().setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build());
                                builder.setAutoPlayAnimations(false);
                                avatar.setController(((PipelineDraweeControllerBuilder) builder).setOldController(avatar.getController()).build());
                            }
                        } catch (Exception ex) {
                            ErrorLogger.log(ex);
                        }
                    }
                      
		    final TextView singleLine = (TextView) view.findViewById(R.id.card_header_title);
		    if (singleLine != null) {
			// mTitle is the value set by setTitle in initCardHeader. The title color comes from
			// the theme, in the same way as the avatar.
			singleLine.setText(mTitle);
                        if (appContext.settings.theme.PrimaryBgColor.equals("DARK")) {
                            singleLine.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            singleLine.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
		    }
		}
	    }
	}
    }

    /**
     * A card of forum-wide options that do not depend on the account actions: the member list when
     * it is allowed, and statistics.
     */
    public final class ForumOptionsCard extends it.gmariotti.cardslib.library.prototypes.CardWithList {

	private List<it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject> items;

	public ForumOptionsCard(final Context context) {
	    super(context);
	}

	@Override
	protected final it.gmariotti.cardslib.library.internal.CardHeader initCardHeader() {
	    ForumOptionsHeaderCard header = new ForumOptionsHeaderCard(getContext());
	    header.setTitle(getString(R.string.forum));
	    return header;
	}

	@Override
	protected final void initCard() {
	    a(false);

	}

	@Override
	protected final List<it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject> initChildren() {
	    items = new ArrayList<it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject>();

	    // People is listed only when all of these hold: the config is loaded, people are not
	    // hidden, and either the member list is public ("1") or the user is signed in. Example: a
	    // null config leaves only the statistics row.
	    if (module.config != null && !module.isPeopleHidden()
		    && (((module.config.memberListVisible != null) && module.config.memberListVisible.equals("1")) || (module.isSignedIn()))) {
		ForumOptionsItem peopleItem = new ForumOptionsItem(this);
		peopleItem.label = getString(R.string.people);
		peopleItem.action = "PEOPLE";
		peopleItem.iconRes = R.drawable.ic_group_grey600_48dp;
		items.add(peopleItem);
	    }

	    // Statistics is added unconditionally, so this card always has at least one row.
	    ForumOptionsItem statsItem = new ForumOptionsItem(this);
	    statsItem.label = getString(R.string.statistics);
	    statsItem.action = "STATISTICS";
	    statsItem.iconRes = R.drawable.ic_view_list_grey600_18dp;
	    items.add(statsItem);

	    return items;
	}

	@Override
	public final View setupChildView(final it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject optionsItem, final View view) {
	    final TextView label = (TextView) view.findViewById(R.id.row_label);
	    final TextView value = (TextView) view.findViewById(R.id.row_value);
	    final ImageView icon = (ImageView) view.findViewById(android.support.v4.R.id.icon);
	    // The cast holds because initChildren only adds ForumOptionsItem rows.
	    final ForumOptionsItem item = (ForumOptionsItem) optionsItem;

	    label.setText(item.label);
	    value.setText(item.value);
	    icon.setImageResource(item.iconRes);
	    icon.setColorFilter(Color.argb(200, 60, 178, 239));
	    return view;
	}

	@Override
	public final int getChildLayoutId() {
	    if (appContext.settings.theme.PrimaryBgColor.equals("DARK")) {
		return R.layout.forum_account_cardwithlist_item_dark;
	    } else {
		return R.layout.forum_account_cardwithlist_item_light;
	    }
	}

	/**
	 * One row of the options card. Its action string is matched in the click listener below.
	 */
	public final class ForumOptionsItem extends it.gmariotti.cardslib.library.prototypes.CardWithList.DefaultListObject {
	    public String	label;
	    public String	value;
	    public int		iconRes;
	    public String	action;

	    public ForumOptionsItem(final it.gmariotti.cardslib.library.internal.Card parentCard) {
		super(parentCard);
		setOnItemClickListener(new it.gmariotti.cardslib.library.prototypes.CardWithList.OnItemClickListener() {
		    @Override
		    public final void onItemClick(it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject optionsItem) {
			final ForumOptionsItem item = (ForumOptionsItem) optionsItem;
			// STATISTICS and PEOPLE each start their activity with the module id. Any other action
			// is ignored.
			if (item.action.equals("STATISTICS")) {
			    Intent intent = new Intent(appContext, ForumStatisticsActivity.class);
			    intent.putExtra("ARG_MODULE_ID", moduleId);
			    appContext.startActivity(intent);
			} else if (item.action.equals("PEOPLE")) {
			    Intent intent = new Intent(appContext, ForumPeopleActivity.class);
			    intent.putExtra("ARG_MODULE_ID", moduleId);
			    appContext.startActivity(intent);
			}
		    }
		});
	    }
	}

	/**
	 * The options card's header. Unlike the account header, it has no default image.
	 */
	public final class ForumOptionsHeaderCard extends it.gmariotti.cardslib.library.internal.CardHeader {
	    public String	imageUrl;

	    public ForumOptionsHeaderCard(final Context context) {
		super(context, R.layout.forum_account_cardwithlist_header_main);
	    }

	    @Override
	    public final void setupInnerViewElements(final View view) {
		if (view != null) {
		    final SimpleDraweeView avatar = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
		    if (avatar != null) {
			// With an empty image URL the header icon is hidden. A non-empty one is parsed as an
			// image URI.
			if (TextUtils.isEmpty(imageUrl)) {
				avatar.setVisibility(View.GONE);
			} else {
			    try {
				AbstractDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder().setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl)).build());
				builder.setAutoPlayAnimations(false);
				avatar.setController(((PipelineDraweeControllerBuilder) builder).setOldController(avatar.getController()).build());
			    } catch (Exception ex) {
				ErrorLogger.log(ex);
			    }
			}
		    }

		    final TextView singleLine = (TextView) view.findViewById(R.id.card_header_title);
		    if (singleLine != null) {
			// Uses the same theme-based title coloring as the account header.
			singleLine.setText(mTitle);
                        if (appContext.settings.theme.PrimaryBgColor.equals("DARK")) {
                            singleLine.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            singleLine.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
		    }
		}
	    }
	}
    }

    /**
     * Sets the progress bar to GONE when its fade-out ends, so it stops taking up layout space
     * instead of only becoming transparent.
     */
    final class FadeOutListener implements Animation.AnimationListener {
	private ProgressBar	progressBar;

	public FadeOutListener(final ProgressBar progressBar) {
	    this.progressBar = progressBar;
	}

	@Override
	public final void onAnimationEnd(final Animation animation) {

	    progressBar.setVisibility(View.GONE);
	}

	@Override
	public final void onAnimationRepeat(final Animation animation) {

	}

	@Override
	public final void onAnimationStart(final Animation animation) {

	}
    }

    /**
     * Signs the module out on the server side in the background. The sign-out dialog has already
     * cleared the local user and credentials before this runs.
     */
    private final class ClearSessionTask extends BaseTask {
	private boolean	signedOut;

	@Override
	protected final void onPostExecute(final Object result) {

	    try {
		// Returns early when the fragment is no longer attached. Nothing further happens after
		// sign-out completes, even when it is attached.
		if (!ForumAccountFragment.this.isAdded()) {
		    return;
		}
	    } catch (Exception ex) {
		ErrorLogger.log(ex);
		return;
	    }

	}

	@Override
	protected final void onPreExecute() {

	}

	@Override
	protected final Object doInBackground() {
	    // The outcome of signOut is stored in signedOut. The cookies and token below are then
	    // cleared in either case.
	    signedOut = appContext.forumSession.signOut(moduleId);
	    // drop the cached session state after signing out
	    // Cookies and token are dropped whatever signOut returned.
	    appContext.forumSession.sessionCookies = null;
	    appContext.forumSession.sessionToken = null;
	    return null;
	}

	@Override
	protected final void onCancelled() {

	}

    }

    /**
     * Loads whatever the account screen needs in the background, then rebuilds both cards on the
     * UI thread. This is the only path that makes the card views visible.
     */
    private final class LoadAccountTask extends BaseTask {

	@Override
	protected final void onPostExecute(final Object result) {
	    // The fragment may have been detached while the load ran. In that case no cards are built,
	    // because getString and the views need an attached fragment.
	    if (ForumAccountFragment.this.isAdded()) {
		AccountCard card = new AccountCard(appContext);
		card.init();
		// The first load attaches a card, and later loads replace it, so each refresh shows a
		// freshly built card.
		if (accountCard.getCard() == null) {
		    accountCard.setCard(card);
		} else {
		    accountCard.replaceCard(card);
		}

		accountCard.setVisibility(View.VISIBLE);

		ForumOptionsCard optionsCard = new ForumOptionsCard(appContext);
		optionsCard.init();
		if (forumCard.getCard() == null) {
		    forumCard.setCard(optionsCard);
		} else {
		    forumCard.replaceCard(optionsCard);
		}

		forumCard.setVisibility(View.VISIBLE);

		try {
		    // The fade runs only when the fragment still has a view. When it ends, FadeOutListener
		    // hides the bar.
		    if (ForumAccountFragment.this.getView() != null) {
			final ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
			Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
			fadeOut.setAnimationListener(new FadeOutListener(progressBar));
			progressBar.startAnimation(fadeOut);
		    }
		} catch (Exception ex) {
		    ErrorLogger.log(ex);
		}

	    }
	}

	@Override
	protected final void onPreExecute() {
	    try {
		((ProgressBar) getView().findViewById(R.id.progress)).setVisibility(View.VISIBLE);
	    } catch (Exception ex) {
		ErrorLogger.log(ex);
	    }
	}

	@Override
	protected final void onCancelled() {
	}

	@Override
	protected final Object doInBackground() {
	    return loadData();
	}

	private Boolean loadData() {
	    try {
		// The config is loaded only when missing, so a refresh after the first load skips it.
		if (module.config == null) {
		    appContext.forumSession.loadConfig(moduleId);
		}

		// User data is fetched only when no user is cached. For example, right after sign-out
		// module.user is null, so this path runs again.
		if (module.user == null) {
		    // sign in again with the stored credentials when there is no session
		    if (!appContext.forumSession.hasSession()) {
			String userName = appContext.credentialStore.getUserName(module);
			String password = appContext.credentialStore.getPassword(module);
			appContext.forumSession.signIn(userName, password);
		    }

		    appContext.forumSession.loadUser(moduleId);
		}

		return true;
	    } catch (Exception ex) {
		ErrorLogger.log(ex);
		return false;
	    }
	}
    }
}
