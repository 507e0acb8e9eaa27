/*
 * Builds the settings screen of the host MainActivity: it inflates the layout, wires each row to
 * click handling, and on every resume repaints the version label, the new-message badge and the
 * vibrate, online-notification and debug-log toggles from PrivSPUtils and the Log level. Each
 * toggle row reads the old stored value first, flips the UI button, and stores the inverse.
 * Inviting friends fetches a register code over an encrypted HTTP request. Its callbacks post
 * string flags through sendMessagetoHandler to handler, which closes the wait dialog and then
 * either opens the share screen or reports the failure. Logging out wipes stored credentials,
 * crypto singletons, message and people tables and locks before routing to the login screen, while
 * quitting stops the keep service and posts an exit event.
 */
package org.rennenix.priv.ui.setting;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.rennenix.priv.MainApplication;
import org.rennenix.priv.R;
import org.rennenix.priv.api.SipProfile;
import org.rennenix.priv.api.SipProfileState;
import org.rennenix.priv.api.SipVoiceMessage;
import org.rennenix.priv.api.SystemMessage;
import org.rennenix.priv.cloud.PeopleListActivity;
import org.rennenix.priv.cloud.ServerConfigActivity;
import org.rennenix.priv.cloud.SharedPhoneActivity;
import org.rennenix.priv.cloud.entity.SipPeople;
import org.rennenix.priv.service.WSKeepService;
import org.rennenix.priv.ui.AboutActivity;
import org.rennenix.priv.ui.FeedbackActivity;
import org.rennenix.priv.ui.MainActivity;
import org.rennenix.priv.ui.SelLoginOrRegisterActivity;
import org.rennenix.priv.ui.SystemMsgActivity;
import org.rennenix.priv.ui.dialog.DialogHelper;
import org.rennenix.priv.ui.dialog.WaitDialog;
import org.rennenix.priv.utils.AccountListUtils;
import org.rennenix.priv.utils.CustomDistribution;
import org.rennenix.priv.utils.Log;
import org.rennenix.priv.utils.PreferencesProviderWrapper;
import org.rennenix.priv.utils.PrivSPUtils;
import org.rennenix.priv.utils.account.AccountUtil;
import org.rennenix.priv.utils.crypt.CenterSecureWebService;
import org.rennenix.priv.utils.crypt.CryptorException;
import org.rennenix.priv.utils.crypt.SecureWebService;
import org.rennenix.priv.utils.web.Client;
import org.rennenix.priv.utils.web.UIHelper;
import org.rennenix.priv.widgets.togglebutton.ToggleButton;
import org.json.JSONObject;

/**
 * 设置页面
 */
public class SettingFragment extends SherlockListFragment implements MainActivity.TabVisibilityListener , View.OnClickListener
{

	private static final String TAG = SettingFragment.class.getSimpleName() ;
	
	public static final String USE_ONLINE_NOTIFICATION = "use_online_notification";
	/**
	 * Extra set to true on every status broadcast sent by updateRegistrationsState, marking it as
	 * raised from the online-notification toggle in this fragment.
	 */
	public static final String FROM_SETTING_TOGGLE = "from_setting_toggle";
	
	private View rootView;

	private View ringtone_set;

	private View vibrate_set;
	private ToggleButton vibrate_button;

	private View system_msg;
	private View update;
	private View feedback;
	private View about;
	private View quit;
	private View inner_update;

	private TextView has_new_version;
	private TextView has_new_msg;

	private View online_notification_set;
	private ToggleButton online_notifiction_button;
	private TextView logout;
	private TextView myPhoneNumber;

	private ImageView contactPhoto;
	private ImageView isManagerImg;
	private View invideFriendsView;
	private View fast_friends;
	private View black_list;
	private View server_config;
	private View line03;

	private View debug_log;
	private ToggleButton debug_log_button;

	private View ll_manager_have;
	private View ll_manager_have_top_line;
	private View bellow_manager_invide_view;

	/**
	 * Flag values carried in the handler Message bundle; handleMessage switches on these exact
	 * strings, so a new outcome needs both a constant and a matching case.
	 */
	private static final String GET_REGISTER_CODE_SUCCESS = "get_register_code_success";
	private static final String GET_REGISTER_CODE_FAILED = "get_register_code_failed";
	/**
	 * Register code from the last successful invite request, written by the HTTP callback and read
	 * by handler when it opens the share screen; the non-manager invite path passes whatever value
	 * is currently held.
	 */
	private String InvideRegisterCode = "";
	/**
	 * Bundle key under which sendMessagetoHandler stores the flag and handleMessage reads it back.
	 */
	private static final String FLAG = "_flag";
	/**
	 * Reset to null at the start of each invite request; in this class it is only ever set to
	 * pub_key_failed, which handler turns into an application event instead of a toast.
	 */
	private String error_message;

	/**
	 * Filled in onViewCreated; onResume checks it for null before reading versionName.
	 */
	private PackageInfo packageInfo;
	
	/**
	 * Created once in onViewCreated and kept while the fragment instance lives; onActivityResult
	 * writes the chosen ringtone through it under the key ringtone.
	 */
	private PreferencesProviderWrapper preferencesProviderWrapper;
	
	@Override
	public void onAttach( Activity activity )
	{
		super.onAttach( activity );
		
	}

	@Override
	public View onCreateView( LayoutInflater inflater , ViewGroup container , Bundle savedInstanceState )
	{
		rootView = inflater.inflate( R.layout.activity_setting , null );
		return rootView;
	}

	@Override
	public void onViewCreated( View view , Bundle savedInstanceState )
	{
		super.onViewCreated( view , savedInstanceState );
		
		// The null check keeps a single wrapper when the view is rebuilt for the same fragment
		// instance.
		if(preferencesProviderWrapper == null)
		{
			preferencesProviderWrapper = new PreferencesProviderWrapper(getActivity());
		}
		
	    // initView must run first, because setInnerStatus, setDebugLogStatus and the version label
	    // all use views it looks up.
	    initView( view );
	    setInnerStatus();
	    setDebugLogStatus();
	    packageInfo = UIHelper.getPackageInfo( getActivity() );
	    if( CustomDistribution.isSupportInnerTest(getActivity()))
	    	has_new_version.setText( packageInfo.versionName );
	    else
	    	has_new_version.setText( packageInfo.versionName.substring(0 , 5) );
		
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// The stored flags are re-read on each resume, so changes made elsewhere, such as a
		// finished update check or read system messages, show up when the user returns here.
		boolean hasNewVersion = PrivSPUtils.getInstance( getActivity() ).getHasNewVersion();

		// A pending update replaces the version text with a notice in green; otherwise the version
		// text is restored with the same five-character rule as onViewCreated and the colour is
		// reset to black.
		if( hasNewVersion )
		{
			has_new_version.setText( "有新版本" );
			has_new_version.setTextColor(getResources().getColor(R.color.main_green));
		}
		else
		{
			if(packageInfo!=null)
			{
				if( CustomDistribution.isSupportInnerTest(getActivity()))
			    	has_new_version.setText( packageInfo.versionName );
			    else
			    	has_new_version.setText( packageInfo.versionName.substring(0 , 5) );
			}

			has_new_version.setTextColor(getResources().getColor(R.color.main_text_black));
		}
		boolean hasNewSysMsg = PrivSPUtils.getInstance( getActivity() ).getHasNewSysMsg();
		if( hasNewSysMsg )
		{
			has_new_msg.setVisibility( View.VISIBLE );
		}
		else
		{
			has_new_msg.setVisibility( View.GONE );
		}
		boolean checked = PrivSPUtils.getInstance( getActivity() ).getVibrate();
		if( checked )
		{
			vibrate_button.setToggleOn();
		}
		else
		{
			vibrate_button.setToggleOff();
		}

		boolean online_notification = PrivSPUtils.getInstance( getActivity() ).getUseOnlineNotification();
		if( online_notification )
		{
			online_notifiction_button.setToggleOn();
		}
		else
		{
			online_notifiction_button.setToggleOff();
		}
		// Any level above zero counts as debug on; setDebugLog only switches between 0 and 5.
		int logLevel = Log.getLogLevel();
		if(logLevel>0)//表示处于debug状态
		{
			debug_log_button.setToggleOn();
		}
		else
		{
			debug_log_button.setToggleOff();
		}
		
	}

	/**
	 * Looks up every row, sets titles on the reused row layouts, fills in the phone number if one
	 * is stored, lays out the manager or general variant, and registers this fragment as the click
	 * listener of each interactive view.
	 */
	private void initView( View view )
	{

		ringtone_set = view.findViewById( R.id.priv_setting_ringtone );

		vibrate_button = ( ToggleButton ) view.findViewById( R.id.priv_item_vibrate_toggle );
		vibrate_set = view.findViewById( R.id.priv_setting_vibrate );
		system_msg = view.findViewById( R.id.priv_setting_system_msg );
		update = view.findViewById( R.id.priv_setting_version_update );
		feedback = view.findViewById( R.id.priv_setting_feedback );
		about = view.findViewById( R.id.priv_setting_about );
		quit = view.findViewById( R.id.priv_setting_quit );
		inner_update = view.findViewById( R.id.priv_inner_version );
		line03 = view.findViewById( R.id.priv_setting_line_03 );

		( ( TextView ) ringtone_set.findViewById( R.id.item_priv_setting_content ) ).setText( getResources().getText( R.string.item_priv_ringtone ) );
		( ( TextView ) inner_update.findViewById( R.id.item_priv_setting_content ) ).setText( getResources().getText( R.string.item_priv_inner_update ) );
		( ( TextView ) feedback.findViewById( R.id.item_priv_setting_content ) ).setText( getResources().getText( R.string.item_priv_feedback ) );

		( ( TextView ) about.findViewById( R.id.item_priv_setting_content ) ).setText( getResources().getText( R.string.item_priv_about ) );

		has_new_version = ( TextView ) view.findViewById( R.id.tv_has_new_version );
		has_new_msg = ( TextView ) view.findViewById( R.id.tv_has_new_system_msg );

		online_notifiction_button = ( ToggleButton ) view.findViewById( R.id.priv_item_online_notification_toggle );
		online_notification_set = view.findViewById( R.id.priv_setting_online_notification );
		logout = ( TextView ) view.findViewById( R.id.priv_setting_logout );
		myPhoneNumber = (TextView)view.findViewById(R.id.my_phone_number);
		String phoneNumber = PrivSPUtils.getInstance( getActivity() ).getPhone();
		getActivity().getSharedPreferences( "account_login" , 0x0004 );

		debug_log = view.findViewById( R.id.priv_setting_debug_log );
		debug_log_button = ( ToggleButton ) view.findViewById( R.id.priv_item_debug_log_toggle );
		
		// When no phone is stored, the layout's default text stays.
		if( !TextUtils.isEmpty(phoneNumber))
		{
			myPhoneNumber.setText(phoneNumber);
		}
		contactPhoto = (ImageView)view.findViewById( R.id.call_detail_contact_photo );
		isManagerImg = (ImageView)view.findViewById( R.id.priv_ismanager_img );
		
		ll_manager_have = view.findViewById( R.id.ll_manager_have );
		ll_manager_have_top_line = view.findViewById( R.id.ll_manager_have_top_line );
		bellow_manager_invide_view = view.findViewById( R.id.bellow_manager_invide_view );
		fast_friends = view.findViewById( R.id.fast_friends );
		black_list = view.findViewById( R.id.black_list );
		server_config = view.findViewById( R.id.server_config );
		invideFriendsView = view.findViewById( R.id.priv_manager_invide_friends );
		
		((TextView)invideFriendsView.findViewById( R.id.item_priv_setting_content )).setText( getString(R.string.invide_friends) );
		
		// The manager flag is read once per view creation, so a change made while this view lives
		// shows only after initView runs again.
		boolean isManager = PrivSPUtils.getInstance( getActivity() ).getIsServerManager();
		
		// Managers get the manager head and label images, a visible invite row, and the
		// fast_friends, black_list and server_config tiles with their icons and titles; the last
		// tile's vertical divider is hidden. Only this branch gives the tiles click listeners.
		if(isManager)
		{
			contactPhoto.setBackgroundResource( R.drawable.priv_setting_manager_head );
			isManagerImg.setBackgroundResource( R.drawable.priv_setting_manager_word );
			invideFriendsView.setVisibility( View.VISIBLE );
			invideFriendsView.setOnClickListener( this );
			fast_friends.findViewById( R.id.iv_item ).setBackgroundResource( R.drawable.server_manage_online_list_icon );
			((TextView)fast_friends.findViewById( R.id.tv_item )).setText( getString( R.string.item_priv_fast_friends ) );
			black_list.findViewById( R.id.iv_item ).setBackgroundResource( R.drawable.server_manage_black_list_icon );
			((TextView)black_list.findViewById( R.id.tv_item )).setText( getString( R.string.item_priv_black_list ) );
			server_config.findViewById( R.id.iv_item ).setBackgroundResource( R.drawable.server_manage_server_setting_icon );
			((TextView)server_config.findViewById( R.id.tv_item )).setText( getString( R.string.item_priv_server_config ) );
			server_config.findViewById( R.id.vertial_line ).setVisibility( View.GONE );
			
			fast_friends.setOnClickListener( this );
			black_list.setOnClickListener( this );
			server_config.setOnClickListener( this );
			ll_manager_have.setVisibility( View.VISIBLE );
			ll_manager_have_top_line.setVisibility( View.VISIBLE );
			bellow_manager_invide_view.setVisibility( View.VISIBLE );
		}
		else
		{
			// General users get the general images, and all manager sections are hidden.
			contactPhoto.setBackgroundResource( R.drawable.priv_setting_general_head );
			isManagerImg.setBackgroundResource( R.drawable.priv_setting_general_word );
			invideFriendsView.setVisibility( View.GONE );
			invideFriendsView.setOnClickListener( this );
			ll_manager_have.setVisibility( View.GONE );
			ll_manager_have_top_line.setVisibility( View.GONE );
			bellow_manager_invide_view.setVisibility( View.GONE );
		}
		
		// The whole row and its toggle button are both registered for vibrate, online notification
		// and debug log; onClick routes both ids of each pair to the same method.
		ringtone_set.setOnClickListener( this );
		vibrate_button.setOnClickListener( this );
		vibrate_set.setOnClickListener( this );
		system_msg.setOnClickListener( this );
		update.setOnClickListener( this );
		inner_update.setOnClickListener( this );
		feedback.setOnClickListener( this );
		about.setOnClickListener( this );
		quit.setOnClickListener( this );

		online_notifiction_button.setOnClickListener( this );
		online_notification_set.setOnClickListener( this );

		debug_log.setOnClickListener( this );
		debug_log_button.setOnClickListener( this );

		logout.setOnClickListener( this );

	}

	/**
	 * Required by MainActivity.TabVisibilityListener; this fragment takes no action on tab
	 * visibility changes or menu clicks.
	 */
	@Override
	public void onTabVisibilityChanged( boolean visible )
	{

	}

	@Override
	public void onMenuClicked( int viewId )
	{

	}

	@Override
	public void onPause()
	{
		super.onPause();
		
	}


	@Override
	public void onClick( View v )
	{
		// Dispatches by view id; clicks on ids without a case are ignored.
		switch( v.getId() )
		{
			case R.id.fast_friends:
				// PeopleListActivity receives is_black set to 1 from the fast-friends tile.
				Bundle b1 = new Bundle();
				b1.putInt( "is_black", 1 );
				UIHelper.startActivity( getActivity() , PeopleListActivity.class,b1 );
				break;
			case R.id.black_list:
				// The black-list tile only shows a not-yet-available toast.
				Toast.makeText( getActivity() , "功能暂未开放" , Toast.LENGTH_SHORT ).show();
				break;
			case R.id.server_config:
				UIHelper.startActivity( getActivity() , ServerConfigActivity.class , null );
				break;
			case R.id.priv_manager_invide_friends:
				invideFriends();
				break;
			case R.id.priv_setting_ringtone:
				// Opens the system ringtone picker with request code 0, preset with the current
				// ringtone; the pick comes back in onActivityResult.
				Intent intent = new Intent( RingtoneManager.ACTION_RINGTONE_PICKER );
				onPrepareRingtonePickerIntent( intent );
				startActivityForResult( intent , 0 );
				break;
			case R.id.priv_setting_vibrate:
				setVibrate();
				break;
			case R.id.priv_item_vibrate_toggle:
				setVibrate();
				break;
			case R.id.priv_setting_system_msg:
				UIHelper.startActivity( getActivity() , SystemMsgActivity.class , null );
				break;
			case R.id.priv_setting_online_notification:
					setOnLineNotifiction();
				break;
			case R.id.priv_item_online_notification_toggle:
				setOnLineNotifiction();
				break;
			case R.id.priv_setting_debug_log:
				setDebugLog();
				break;
			case R.id.priv_item_debug_log_toggle:
				setDebugLog();
				break;
			// The two update rows differ only in the second argument to
			// MainActivity.startCheckUpdate: false for the normal row and true for the inner-test
			// row. The cast requires this fragment to be hosted by MainActivity.
			case R.id.priv_setting_version_update:
				( ( MainActivity ) getActivity() ).startCheckUpdate( true , false );
				break;
			case R.id.priv_inner_version:
				( ( MainActivity ) getActivity() ).startCheckUpdate( true , true );
				break;
			case R.id.priv_setting_feedback:
				UIHelper.startActivity( getActivity() , FeedbackActivity.class , null );
				break;
			case R.id.priv_setting_about:
				UIHelper.startActivity( getActivity() , AboutActivity.class , null );
				break;
			case R.id.priv_setting_logout:
				showLogoutDialog();
				break;
			case R.id.priv_setting_quit:
				showQuitDialog();
				break;
		}
	}

	/**
	 * Non-managers skip the network call: posting success right away opens SharedPhoneActivity
	 * with the currently held InvideRegisterCode. Managers see a wait dialog, then a request whose
	 * outcome reaches handler, which hides the dialog in both cases.
	 */
	private void invideFriends()
	{

		boolean isManager = PrivSPUtils.getInstance( getActivity() ).getIsServerManager();
		
		if(!isManager)
		{
			sendMessagetoHandler(GET_REGISTER_CODE_SUCCESS);
			return;
		}
		
		showWaitDialog( "获取分享信息中..." );
		// Cleared so that an error from an earlier attempt does not decide how this attempt's
		// failure is shown.
		error_message = null;
		ContentValues httpParams = null;
		try
		{
			// SecureWebService supplies the key material and the encrypted body. If building them
			// throws, the failure flag is posted, and handling that flag also hides the wait
			// dialog already on screen.
			httpParams = SecureWebService.getInstance().getRegisterCode();
		}
		catch( CryptorException e )
		{
			Log.v( TAG , "getRegisterCode获取httpParams失败" );
			e.printStackTrace();
			sendMessagetoHandler( GET_REGISTER_CODE_FAILED );
			return;
		}

		// The first three values become request headers on the Client singleton, and param becomes
		// the POST body.
		String pubKey = ( String ) httpParams.get( "boxPublic" );
		String nonce = ( String ) httpParams.get( "nonce" );
		String serverKey = ( String ) httpParams.get( "serverKey" );
		String param = ( String ) httpParams.get( "param" );

		Client.getInstance().addHeaderToASyncClient( "box.public" , pubKey );
		Client.getInstance().addHeaderToASyncClient( "server.nonce" , nonce );
		Client.getInstance().addHeaderToASyncClient( "server.key" , serverKey );
		String ip = PrivSPUtils.getInstance( getActivity() ).getSipServerIp();
		String url = String.format( "http://%1$s/get/regnumber" , ip );
		Client.getInstance().postUrlASync( url , param , new AsyncHttpResponseHandler()
		{
			@Override
			public void onSuccess( String content )
			{
			try
			{
				// getJsonResult decodes the reply. A null result is treated as a plain-JSON status
				// reply and parsed directly.
				JSONObject json = SecureWebService.getInstance().getJsonResult( content );

				if( json == null )
				{
					try
					{

						JSONObject js = new JSONObject( content );
						String type = js.getString( "type" );
						boolean value = js.getBoolean( "value" );

						// A plain reply with type Accept and value false sets error_message to
						// pub_key_failed. Every plain reply, whether it matches or not, ends as a
						// failure.
						if( type.equals( "Accept" ) && !value )
						{
							error_message = "pub_key_failed";
						}

						sendMessagetoHandler( GET_REGISTER_CODE_FAILED );
					}
					catch( Exception e0 )
					{
						Log.e( TAG , "json ===null 获取分享数据失败" );
						sendMessagetoHandler( GET_REGISTER_CODE_FAILED );
					}
					return;
				}
					try
					{
						// A reply without regcode throws JSONException here, which falls through
						// to the failure flag below.
						InvideRegisterCode = json.getString( "regcode" );
						
						sendMessagetoHandler( GET_REGISTER_CODE_SUCCESS );
						return;
					}
					catch( Exception e )
					{

						e.printStackTrace();
					}
					// A reply without regcode reports failure.
					sendMessagetoHandler( GET_REGISTER_CODE_FAILED );

				}
				catch( Exception e )
				{
					// Any other exception, including one from getJsonResult, is printed and
					// reported as a failure.
					e.printStackTrace();
					sendMessagetoHandler( GET_REGISTER_CODE_FAILED );
				}

				super.onSuccess( content );
			}

			@Override
			@Deprecated
			public void onFailure( Throwable error )
			{
				// Transport failures leave error_message null, so handler shows the generic
				// failure toast.
				super.onFailure( error );
				android.util.Log.v( TAG , "请求失败 " + error.getLocalizedMessage() );
				sendMessagetoHandler( GET_REGISTER_CODE_FAILED );
			}
		} );
	}

	/**
	 * The button state and the log level are flipped separately; onResume keeps them in step by
	 * setting the button from the level.
	 */
	private void setDebugLog()
	{
		debug_log_button.toggle();
		if(Log.getLogLevel()>0)
		{
			Log.setLogLevel(0);
		}
		else
		{
			// 5 is the level used for debug on, and any non-zero level reads as on.
			Log.setLogLevel(5);
		}
	}
	
	/**
	 * Reads the stored flag before flipping, stores its inverse, then acts on the old value. If it
	 * was true, the setting is being switched off, so a broadcast hides the login notification. If
	 * it was false, the setting is being switched on, so updateRegistrationsState re-sends the
	 * current account status.
	 */
	private void setOnLineNotifiction()
	{
		boolean checked = PrivSPUtils.getInstance( getActivity() ).getUseOnlineNotification();
		online_notifiction_button.toggle();
		PrivSPUtils.getInstance( getActivity() ).setUseOnlineNotification( !checked );
		if( checked )
		{
			Intent i = new Intent("org.rennenix.priv.hide_login_notification");
			getActivity().sendBroadcast( i );
		}
		else
		{
			try
			{
				updateRegistrationsState();
			}
			catch( Exception e )
			{
				// Exceptions while building the status broadcast are only logged; by then the
				// stored flag has already been flipped.
				Log.v( TAG , "打开在线通知出现问题" );
			}
		}
	}
	
	/**
	 * The inner-update row and its divider line03 are shown together, and only for inner-test
	 * distributions.
	 */
	private void setInnerStatus()
	{
		if(!CustomDistribution.isSupportInnerTest(getActivity()))
		{
			inner_update.setVisibility( View.GONE );
			line03.setVisibility( View.GONE );
		}
		else
		{
			inner_update.setVisibility( View.VISIBLE );
			line03.setVisibility( View.VISIBLE );
		}
	}
	
	private void setDebugLogStatus()
	{
		// Visibility of the debug-log row follows CustomDistribution.isSupportDebugUI for this
		// context.
		if(CustomDistribution.isSupportDebugUI(this.getContext()))
		{
			debug_log.setVisibility( View.VISIBLE );
		}
		else
		{
			debug_log.setVisibility( View.GONE );
		}
	}

	/**
	 * Follows the same pattern as setOnLineNotifiction: read, flip the button, store the inverse,
	 * e.g. a stored true leads to setVibrate(false).
	 */
	private void setVibrate()
	{
		boolean checked = PrivSPUtils.getInstance( getActivity() ).getVibrate();
		vibrate_button.toggle();
		PrivSPUtils.getInstance( getActivity() ).setVibrate( !checked );
	}

	private void onPrepareRingtonePickerIntent( Intent ringtonePickerIntent )
	{

		// EXTRA_RINGTONE_EXISTING_URI preselects the saved ringtone, and is null when nothing is
		// saved.
		ringtonePickerIntent.putExtra( RingtoneManager.EXTRA_RINGTONE_EXISTING_URI , onRestoreRingtone() );

		ringtonePickerIntent.putExtra( RingtoneManager.EXTRA_RINGTONE_TYPE , RingtoneManager.TYPE_RINGTONE );

		ringtonePickerIntent.putExtra( RingtoneManager.EXTRA_RINGTONE_TITLE , "设置来电铃声" );
	}

	private Uri onRestoreRingtone()
	{
		String uriString = PrivSPUtils.getInstance( getActivity() ).getRingTone();
		// Null or empty stored text returns null instead of parsing an empty Uri.
		return ! TextUtils.isEmpty( uriString ) ? Uri.parse( uriString ) : null;
	}

	@Override
	public void onActivityResult( int requestCode , int resultCode , Intent data )
	{
		// requestCode and resultCode are not checked, so any result carrying data is read as a
		// ringtone pick; the picker is the only result this fragment starts.
		super.onActivityResult( requestCode , resultCode , data );

		if( data != null )
		{
			Uri uri = data.getParcelableExtra( RingtoneManager.EXTRA_RINGTONE_PICKED_URI );

			// The picker returns a null picked Uri when silent is chosen, so both stores are
			// cleared.
			if( uri == null )
			{
				PrivSPUtils.getInstance( getActivity() ).setRingTone( null );
				// PrivSPUtils and the provider preference ringtone are written together so that
				// both hold the same choice.
				preferencesProviderWrapper.setPreferenceStringValue("ringtone", null);

			}
			else
			{
				PrivSPUtils.getInstance( getActivity() ).setRingTone( uri.toString() );
				preferencesProviderWrapper.setPreferenceStringValue("ringtone", uri.toString());
			}
		}
	}

	private void showLogoutDialog()
	{
		// The confirm button runs logOutAccount before dismissing the dialog; the cancel button
		// only dismisses it.
		Dialog dialog = DialogHelper.getHaveTitleCustomDialog( getActivity() , "退出账号" , "退出当前账号,不会删除你的数据,下次登录依然可使用。" , "退出" , "取消" , new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick( DialogInterface dialog , int which )
			{
				logOutAccount();
				dialog.dismiss();
			}
		} , new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick( DialogInterface dialog , int which )
			{
				dialog.dismiss();
			}
		} );

		dialog.show();
	}

	private void logOutAccount()
	{
		// The steps run in order inside one try. A failure at any step prints the trace and skips
		// every step after it, e.g. if clearing login data throws, the login screen never opens.
		try
		{
			AccountUtil.clearAllLoginData( getActivity() );

			// The stored key pair, server ip, phone, password, manager flag, server name, server
			// public key and register type are reset, so the next login does not see the old
			// account's values.
			PrivSPUtils.getInstance( getActivity() ).setPriKeyPair( null );
			PrivSPUtils.getInstance( getActivity() ).setSipServerIp( null );
			PrivSPUtils.getInstance( getActivity() ).setPhone( null );
			PrivSPUtils.getInstance( getActivity() ).setLoginNewpassword( null );
			PrivSPUtils.getInstance( getActivity() ).setIsServerManager( false );
			PrivSPUtils.getInstance( getActivity() ).setServerName( null );
			PrivSPUtils.getInstance( getActivity() ).setSecretServerPublicKey( null );
			PrivSPUtils.getInstance( getActivity() ).setRegisterType( null );
			
			// Both secure-service singletons are killed after their stored keys have been cleared.
			SecureWebService.killInstance();
			CenterSecureWebService.killInstance();

			// Deletes the voice and system messages held by the content provider.
			getActivity().getContentResolver().delete( SipVoiceMessage.VOICE_MESSAGE_URI , null , null );
			getActivity().getContentResolver().delete( SystemMessage.SYSTEM_MESSAGE_URI , null , null );

			Intent it1 = new Intent( getActivity() , WSKeepService.class );
			// The keep service is stopped before the login screen starts.
			getActivity().stopService( it1 );

			Intent goRegisterIntent = new Intent( getActivity() , SelLoginOrRegisterActivity.class );
			// FLAG_ACTIVITY_NEW_TASK is set on the login intent, and the login screen is started
			// before the finish event goes to the application.
			goRegisterIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
			getActivity().startActivity( goRegisterIntent );

			Intent it = new Intent( "org.rennenix.priv.action.AC_FINISH_MAINACTIVITY" );
			MainApplication.getInstance().sendEvent( it );
			
			// Both the digital lock and the pattern lock are cleared.
			MainApplication.getInstance().getDigitalLockUtil().clearLock();
			MainApplication.getInstance().getLockPatternUtils().clearLock();
			
			// SipPeople rows are deleted last, after the main activity has been told to finish.
			getActivity().getContentResolver().delete(SipPeople.CONTENT_URI, null, null);
			
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	private void showQuitDialog()
	{
		// Confirming stops WSKeepService and sends the exit event through MainApplication;
		// cancelling only dismisses the dialog.
		Dialog dialog = DialogHelper.getHaveTitleCustomDialog( getActivity() , "关闭密讯电话" , "退出后,我们将关闭密讯电话所有服务,你的朋友将无法联系上你，建议开启~" , "关闭" , "取消" , new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick( DialogInterface dialog , int which )
			{
				Intent it1 = new Intent( getActivity() , WSKeepService.class );
				getActivity().stopService( it1 );

				Intent it = new Intent( "org.rennenix.priv.action.AC_EXIT_APP" );
				MainApplication.getInstance().sendEvent( it );
				dialog.dismiss();
			}
		} , new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick( DialogInterface dialog , int which )
			{
				dialog.dismiss();
			}
		} );

		dialog.show();

	}

	/**
	 * 根据当前帐号的注册状态发送相应广播.
	 */
	public void updateRegistrationsState()
	{
		// Takes the current SIP account and its state, then re-broadcasts the matching login
		// status with FROM_SETTING_TOGGLE set. When there is no current account, nothing is sent
		// or logged.
		SipProfile account = AccountListUtils.getCurrAccount(getActivity());

		if( account != null )//先判断sip帐号是否存在
		{

			Log.i( TAG , "updateRegistrationsState:" + account.id + ":" + account.acc_id + ":" + account.display_name );

			/*
			 * 根据id获取帐号状态
			 */
			SipProfileState accountInfo = AccountListUtils.getSipProfileState(getActivity(), account.id );

			if( accountInfo != null )
			{

				// isValidForCall is tested first, so a callable account broadcasts success
				// whatever its status code; the codes below are only examined when the account is
				// not callable.
				if( accountInfo.isValidForCall() )
				{
					Log.v( TAG , "success isValidForCall: "
							+ accountInfo.getAccountId() + " - "
							+ accountInfo.getDisplayName() + " : "
							+ accountInfo.getStatusCode() + " - "
							+ accountInfo.getStatusText() );
					Log.d( TAG , "updateRegistrationsState:AC_ACCOUNT_LOGIN_SUCESS_1" );
					Intent i = new Intent( "org.rennenix.priv.ACCOUNT_LOGIN_SUCESS" );
					i.putExtra( "acc_info" , ( Parcelable ) accountInfo );
					i.putExtra(FROM_SETTING_TOGGLE, true);
					getActivity().sendBroadcast( i );
				}
				else
					// 请求超时
					if( accountInfo.getStatusCode() == 408 )
					{
						Log.v( TAG , "faild  "
								+ accountInfo.getAccountId() + " - "
								+ accountInfo.getDisplayName() + " : "
								+ accountInfo.getStatusCode() + " - "
								+ accountInfo.getStatusText() );
						Log.d(TAG, "updateRegistrationsState:AC_ACCOUNT_LOGIN_TIMEOUT");
						System.currentTimeMillis();
						Intent i = new Intent( "org.rennenix.priv.ACCOUNT_LOGIN_TIMEOUT" );
						i.putExtra( "acc_info" , ( Parcelable ) accountInfo );
						i.putExtra(FROM_SETTING_TOGGLE, true);
						getActivity().sendBroadcast( i );
					}
					else
						// sip服务器未开启或者无法连接服务器,提示服务不可用
						if( accountInfo.getStatusCode() == 503 )
						{
							Log.v( TAG , "faild  "
									+ accountInfo.getAccountId() + " - "
									+ accountInfo.getDisplayName() + " : "
									+ accountInfo.getStatusCode() + " - "
									+ accountInfo.getStatusText() );
							Intent i = new Intent( "org.rennenix.priv.ACCOUNT_LOGIN_SERVICE_UNAVAILABLE" );
							i.putExtra( "acc_info" , ( Parcelable ) accountInfo );
							i.putExtra(FROM_SETTING_TOGGLE, true);
							getActivity().sendBroadcast( i );
						}
						else
							if( accountInfo.getStatusCode() == 200 )
							{

								Log.v( TAG , "success  "
										+ accountInfo.getAccountId() + " - "
										+ accountInfo.getDisplayName() + " : "
										+ accountInfo.getStatusCode() + " - "
										+ accountInfo.getStatusText() );
								Intent i = new Intent( "org.rennenix.priv.ACCOUNT_LOGIN_SUCESS" );
								i.putExtra( "acc_info" , ( Parcelable ) accountInfo );
								i.putExtra(FROM_SETTING_TOGGLE, true);
								getActivity().sendBroadcast( i );
								Intent it = new Intent( "org.rennenix.priv.action.AC_CANCEL_CONNECT_WAIT_DIALOG" );
								getActivity().sendBroadcast( it );
							}
							else
								if( accountInfo.getStatusCode() == 100 )
								{
									Log.v( TAG , "success  in progress:"
											+ accountInfo.getAccountId() + " - "
											+ accountInfo.getDisplayName() + " : "
											+ accountInfo.getStatusCode() + " - "
											+ accountInfo.getStatusText() );
								}
								else// 其他状态只记录日志
								{
									Log.v( TAG , "faild  "
											+ accountInfo.getAccountId() + " - "
											+ accountInfo.getDisplayName() + " : "
											+ accountInfo.getStatusCode() + " - "
											+ accountInfo.getStatusText() );
								}
			}
			else
			{
				// A missing state is only logged, with a stack trace printed from a new exception.
				Log.v( TAG , "faild  accountInfo in null" );
				new Exception("这里帐号为空,原因尚不明，如果发现这种情况，请立即与开发人员联系。").printStackTrace();
			}
		}
	}

	/**
	 * Wraps the flag string in a Bundle under FLAG and queues it on handler, so the dialog and
	 * screen work in handleMessage runs on handler's thread, whichever thread calls this.
	 */
	private void sendMessagetoHandler(String FLAG_STR) {
		Message message = new Message();
		Bundle bundle = new Bundle();
		bundle.putString(FLAG, FLAG_STR);
		message.setData(bundle);
		handler.sendMessage(message);
	}
	
	/**
	 * Created without a Looper argument during field initialisation, so it binds to the Looper of
	 * the thread that constructs the fragment. A message without a known flag matches no case and
	 * is ignored.
	 */
	Handler handler = new Handler()
	{

		@Override
		public void handleMessage( Message msg )
		{
			super.handleMessage( msg );
			String flag = msg.getData().getString(FLAG, "");
			switch( flag )
			{
				// On success the wait dialog is closed and InvideRegisterCode is passed as
				// invite_code to SharedPhoneActivity.
				case GET_REGISTER_CODE_SUCCESS:
					hideWaitDialog();
					Bundle b = new Bundle();
					b.putString( "invite_code" , InvideRegisterCode );
					UIHelper.startActivity( getActivity() , SharedPhoneActivity.class , b );
					break;
				case GET_REGISTER_CODE_FAILED:

					// The failure notice depends on error_message: null shows a generic toast
					// (duration 0 is LENGTH_SHORT), pub_key_failed sends PUB_KEY_FAILED as an
					// application event, and any other text is shown as the toast itself. The
					// dialog is hidden in every case.
					if( TextUtils.isEmpty( error_message ) )
					{
						Toast.makeText( getActivity() , "获取分享数据失败" , 0 ).show();
					}
					else
						if( error_message.equals( "pub_key_failed" ) )
						{
							Intent it = new Intent( "org.rennenix.priv.action.PUB_KEY_FAILED" );
							MainApplication.getInstance().sendEvent( it );
						}
						else
						{
							Toast.makeText( getActivity() , error_message , 0 ).show();
						}
					hideWaitDialog();
					break;

			}
		}

	};

	/**
	 * A single dialog is created lazily and reused; after the first call, showWaitDialog only
	 * updates its message.
	 */
	WaitDialog _waitDialog;

	private void showWaitDialog( String msg )
	{
		if( _waitDialog == null )
		{
			_waitDialog = DialogHelper.getWaitDialog( getActivity() , msg );
			// Made non-cancelable so the user cannot dismiss it before the outcome arrives; only
			// hideWaitDialog closes it.
			_waitDialog.setCancelable( false );
			_waitDialog.setMessage( msg );
		}
		else
		{
			_waitDialog.setMessage( msg );
		}
		_waitDialog.show();
	}

	private void hideWaitDialog()
	{
		// Does nothing when no dialog was ever created, e.g. on the non-manager invite path, which
		// posts success without showing one.
		if( _waitDialog != null )
			_waitDialog.cancel();
	}
	
}
