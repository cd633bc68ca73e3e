/*
 * Runs the Google account sign-in flow as a state machine on a worker thread. run() calls
 * routine() once per pass, about every 62 ms, and routine() handles the current Scene. setScene
 * only records the next scene, and run() applies it after routine() returns, so a change takes
 * effect on the following pass. Dialogs and the account list are driven through Handler messages,
 * because routine() does not run on the main thread. The flow picks an account, requests a token,
 * posts it through HttpDownloader, keeps account_id and password from an OK reply, and returns
 * them in a RESULT_OK intent.
 */
package jp.co.bririnix.android.connect.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import jp.co.bririnix.android.connect.AppliActivity;
import jp.co.bririnix.android.connect.DialogManager;
import jp.co.bririnix.android.connect.ServerUrls;
import jp.co.bririnix.android.connect.net.JsonWrapper;
import jp.co.bririnix.android.connect.storage.SaveData;
import jp.co.bririnix.moecurenet.R;

/**
 * Googleアカウントのトークンを取得し、サーバへ送信して結果を返すアクティビティ.
 */
public class AccountActivity extends AppliActivity implements Runnable {
	/**
	 * Set in onCreate; being static, it always refers to the most recently created activity.
	 */
	static AccountActivity instance = null;

    /**
     * Static and cleared in onDestroy; once it is false, run() leaves its loop and the worker
     * thread ends.
     */
    private static boolean running = false;

    /**
     * Set by onStop and cleared by onStart; while it is true, the loop keeps sleeping without
     * calling routine(), so the flow is frozen rather than ended.
     */
    private static boolean paused = false;

    /**
     * Scene handled on the current pass; only run() and the INIT case assign it directly.
     */
    private Scene mScene = Scene.INIT;
    /**
     * Written by setScene; when several setScene calls happen in one pass the last one wins, e.g.
     * a token arriving in the same pass as the timeout still ends in END_PROCESS.
     */
    private Scene mNextScene = Scene.INIT;
    private Thread mThread = null;
    private long mLastTime = 0;
    private long mTime = 0;
    /**
     * Start time of the current token request in milliseconds, or -1 when no request is being
     * timed; GET_TOKEN_WAIT gives up 10000 ms after it.
     */
    private long mGetTokenTime = -1;

    private AccountManager mAccountManager = null;
    /**
     * Filled in GET_ACCOUNTS with the accounts of type com.google; mAccountNum indexes into this
     * array.
     */
    private Account[] mAccounts = null;
    /** ユーザリクエストで選択されたアカウントの番号 */
    public int mAccountNum = 0;
    /** 前回選択されたアカウントのアドレス */
    private String mUseAccountName = "";

    /**
     * SELECT_ACCOUNT_WAIT waits for this to become true, then clears it so the next selection
     * starts again from false.
     */
    static boolean accountSelected = false;

    private boolean mFirst = false;
    /**
     * Polled by GET_TOKEN_WAIT, where null or empty means no token yet; the same value is posted
     * to the server and returned in the result intent, even when it is null.
     */
    String mGetToken = null;
    /**
     * Number of retries made after an empty server response; RESPONSE_WAIT allows one retry and
     * ends the flow on the second empty response.
     */
    private int mRetryCount = 0;

    DialogManager mDM;

    ListView mListView;

    ArrayAdapter mArrayAdapter;

    private Handler mListViewHandler;

    /**
     * Set when a result for request code 0 arrives; onStart consumes it to restart the token
     * request.
     */
    private boolean mBackToHere = false;

    /**
     * Filled only from an OK server response; otherwise the result intent carries these empty
     * strings.
     */
    private String mImportAccountId = "";
    private String mImportPassword = "";

    private Handler mHandler;

    /** アカウント認証画面を出した回数 */
    int authPromptCount = 0;

	/**
	 * Only records the scene; run() switches to it after the current routine() call returns.
	 */
	private void setScene( Scene aScene ) {
		mNextScene = aScene;
	}

    /**
     * Looks up the account name stored in useAccount.bin among mAccounts. It returns true only
     * when the file loads with a matching CRC, the name is not empty, and an account with exactly
     * that name still exists; mAccountNum then holds that account's index. If a name was read but
     * matches no account, mAccountNum becomes -1 and the method returns false.
     */
    private boolean read() {
        SaveData tmpSaveData = new SaveData();
        tmpSaveData.setFileName( "useAccount.bin" );
        tmpSaveData.setContext( this );
        boolean readOk = false;
        if ( !tmpSaveData.load() ) {
            if ( tmpSaveData.getState() == SaveData.STATE_READY ) {
                // 新規作成
                tmpSaveData.writeString("");
                if ( !tmpSaveData.save() ) {
                    // STATE_SAVE_ERROR

                } else {
                    // 新規作成完了
                }
            } else {
                // セーブデータ不正

            }
        } else {
            // 前回使用したアカウントの利用
            readOk = true;
            mUseAccountName = tmpSaveData.readString();
            // An empty stored name counts as no saved choice.
            if ( mUseAccountName.equals("") ) {
                readOk = false;
            }
        }

        // The SaveData object is not reused after reset; a new one is created for each read or
        // write.
        tmpSaveData.reset();

        if ( readOk ) {

            // Stays -1 when mAccounts is null or no account name matches.
            int accountNum = -1;
            if ( mAccounts != null ) {
                for ( int i = 0; i < mAccounts.length; i++ ) {
                    if ( mAccounts[i].name.equals(mUseAccountName) ) {
                        accountNum = i;
                        break;
                    }
                }
            }

            mAccountNum = accountNum;
            if ( mAccountNum >= 0 ) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        instance = this;
	    setContentView(R.layout.listview);
	    mListView = findViewById(R.id.ListView01);
    	// The downloader is reset and started once per activity; SEND_TOKEN later waits for
    	// isRunning() before it posts.
    	jp.co.bririnix.android.connect.net.HttpDownloader.reset();
        jp.co.bririnix.android.connect.net.HttpDownloader.start();
        mFirst = true;
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the worker loop in run() as well as stopping the downloader.
		running = false;
		jp.co.bririnix.android.connect.net.HttpDownloader.stop();
	}

    @Override protected void onActivityResult(
    		 int requestCode
    		,int resultCode
    		,Intent data) {

        // Only the request code is checked, so any result code counts.
        if ( requestCode == 0 ) {
        	mBackToHere = true;
        }
    }

    /**
     * Performs one step for mScene and returns true to keep run() looping; only FINISH returns
     * false. Steps that wait for a dialog, a selection, a token or a response return without
     * changing the scene until their condition holds.
     */
    private boolean routine() {
        switch ( mScene ) {
	        // Resets per-request state so each run starts with no token, no retry and no timer.
	        case INIT : {
	            mScene = Scene.INIT;
	            mNextScene = Scene.INIT;
	            mGetToken = null;
	            mRetryCount = 0;
	            mGetTokenTime = -1;

	            if ( mAccountManager == null ) {
	        	    mAccountManager = AccountManager.get( this );
	            }

	            setScene( Scene.GET_ACCOUNTS );

	            break;
	        }

	        case GET_ACCOUNTS : {

	            // Account情報の取得
	            mAccounts = mAccountManager.getAccountsByType( "com.google" );

	            // 以前に登録したアカウントをセーブデータからロードする
	            if ( read() ) {
                    // A saved account that still exists skips all selection steps.
                    setScene( Scene.REGIST_CALLBACK );
                    break;
	            }

	            // Several accounts show the selection dialog, and exactly one uses index 0. With
	            // none, the flow finishes at once with empty id and pass and a null token.
	            if ( mAccounts.length > 1 ) {
                    setScene( Scene.SELECT_ACCOUNT_DIALOG_SHOW );
	                mDM.markAwaitingClose();
	                // ダイアログ表示
	                mHandler.sendEmptyMessage( 0 );
                } else if ( mAccounts.length == 1 ) {

                    mAccountNum = 0;
	                // 共通振り分け処理へ
                    setScene( Scene.REGIST_CALLBACK );

                } else {
                    jp.co.bririnix.android.connect.net.HttpDownloader.cleanup();
                    setScene( Scene.FINISH );
	            }

                jp.co.bririnix.android.connect.net.HttpDownloader.cleanup();
	            break;
	        }
	        case SELECT_ACCOUNT_DIALOG_SHOW : {

                // Polls each pass until the dialog manager is not busy; only state value 2 moves
                // on, and any other value keeps polling in this scene.
                if ( !mDM.isBusy( false ) ) {

                    int tmpSelectedDialog = mDM.getState();

                    switch ( tmpSelectedDialog ) {
                    case 2 : {
                        // アカウントセレクタへ移行
			            mHandler.sendEmptyMessage( 2 );
                        setScene( Scene.SELECT_ACCOUNT );
                        break;
                    }
                    default :
                        break;
                    }

                }
	            break;
	        }
	        case SELECT_ACCOUNT : {

	        	// アカウントセレクタ
	        	setupAccountList();
                setScene( Scene.SELECT_ACCOUNT_WAIT );
	        	break;
	        }

	        case SELECT_ACCOUNT_WAIT : {

	        	// アカウントセレクト結果待ち
	        	if ( accountSelected ) {

                    setScene( Scene.REGIST_CALLBACK );
	                accountSelected = false;

	        	}

	            break;

	        }
	        case REGIST_CALLBACK : {
	    	    // Asks for a token of type "cp" for the chosen account with notifyAuthFailure
	    	    // false; the result arrives through AccountTokenCallback, and with a null Handler
	    	    // that callback runs on the main thread.
	    	    mAccountManager.getAuthToken( mAccounts[ mAccountNum ]
	                       , "cp"
	                       , false
	                       , new AccountTokenCallback( this )
	                       , null );

                setScene( Scene.GET_TOKEN_WAIT );

                mDM.markAwaitingClose();
                // 通信中ダイアログ表示
                mHandler.sendEmptyMessage( 1 );
	            // Starts the timer only if none is running; the retry branch clears it to -1 and
	            // onStart sets it to now, so either way the new request gets a fresh 10 s.
	            if ( mGetTokenTime == -1 ) {
	            	mGetTokenTime = System.currentTimeMillis();
	            }
	            break;
	        }

	        case GET_TOKEN_WAIT : {

	            // Having a token moves on to SEND_TOKEN, but the timeout below is still checked in
	            // the same pass and overrides that choice.
	            if ( mGetToken != null && !mGetToken.equals("") ) {
                    setScene( Scene.SEND_TOKEN );
                }

	            boolean timeOut = false;
	            // トークン取得開始から10000msでタイムアウト
	            if ( mGetTokenTime != -1 ) {
                    // Example: a request started at 1000 ms times out on the first pass at or
                    // after 11000 ms.
                    long passTime = System.currentTimeMillis() - mGetTokenTime;
                    if ( passTime >= 10000 ) {
                    	mGetTokenTime = -1;
                    	timeOut = true;
                    }
	            }

	            if ( timeOut ) {

                    setScene( Scene.END_PROCESS );

	            }

	        	break;
	        }

	        case SEND_TOKEN : {

	            // Until the downloader reports it is running, this scene repeats every pass.
	            boolean isReady = jp.co.bririnix.android.connect.net.HttpDownloader.isRunning();

	            if ( isReady ) {

	    	    	String url = ServerUrls.googleAuthUrls[ ServerUrls.serverIndex ];

	                // Form-style key=value pairs joined by &, then encoded with the downloader's
	                // charset.
	                String params = "token=" + mGetToken + "&connect_app_id=" + getAppId();


	                // If startRequest throws, the scene stays SEND_TOKEN and the post is tried
	                // again on the next pass.
	                try {
	                    jp.co.bririnix.android.connect.net.HttpDownloader.startRequest(
	                    		 url
	                    			,jp.co.bririnix.android.connect.net.HttpDownloader.POST
	                    			,params.getBytes(jp.co.bririnix.android.connect.net.HttpDownloader.getCharset())
	                    			,jp.co.bririnix.android.connect.net.HttpDownloader.NET
	                    			);
	                    setScene( Scene.RESPONSE_WAIT );
	                } catch ( Exception e ) {
	                }

	            }
	            break;
	        }
	        case RESPONSE_WAIT : {

	            // 4 : 通信終了
	            if ( jp.co.bririnix.android.connect.net.HttpDownloader.getState() == jp.co.bririnix.android.connect.net.HttpDownloader.STATUS_COMMUNICATE_END ) {

	                String respData = jp.co.bririnix.android.connect.net.HttpDownloader.getResponseText();

	                if ( respData == null || respData.equals("") ) {

	                    // On the first empty response, the request is cleared and the token
	                    // invalidated so AccountManager issues a new one, then the flow retries
	                    // from REGIST_CALLBACK with a fresh timer. A second empty response ends
	                    // the flow.
	                    if ( mRetryCount <= 0 ) {
		                    // リトライ時
		                    jp.co.bririnix.android.connect.net.HttpDownloader.cleanup();
			                mAccountManager.invalidateAuthToken("com.google", mGetToken);
		                    mGetToken = null;
	                        ++mRetryCount;
	                    	mGetTokenTime = -1;
	                        setScene( Scene.REGIST_CALLBACK );
	                    	break;
	                    } else {
	                    	// 二度目は終了する
                            setScene( Scene.END_PROCESS );
	                    	break;
	                    }
	                }

	                //取得したJSONデータをパースする

	                JsonWrapper json = new JsonWrapper( respData );
	    	        // Only a responseFlag of OK fills id and password; any other non-empty reply
	    	        // still goes on to the save step.
	    	        String responseFlag = json.getString("responseFlag");
	    	        if ( responseFlag != null && responseFlag.equals("OK") ) {

	    	        	mImportAccountId = json.getString("account_id");
	    	        	mImportPassword = json.getString("password");
                    }

                    //インポートするアカウントネームの保存
                    SaveData tmpSaveData = new SaveData();
                    // The chosen account name is saved after every non-empty reply, whatever
                    // responseFlag says, so that read() finds it next time.
                    tmpSaveData.setFileName( "useAccount.bin" );
                    tmpSaveData.setContext( this );
                    // setContext has just moved a new SaveData to STATE_READY, because the
                    // constructor already allocated the buffer.
                    if ( tmpSaveData.getState() == SaveData.STATE_READY ) {
                        tmpSaveData.writeString( mAccounts[ mAccountNum ].name );
                        tmpSaveData.save();
                    }
                    tmpSaveData.reset();

                    setScene( Scene.END_PROCESS );

	            // 5 : 通信エラー
	            } else if ( jp.co.bririnix.android.connect.net.HttpDownloader.getState() == jp.co.bririnix.android.connect.net.HttpDownloader.STATUS_COMMUNICATE_ERR ) {

                    // A communication error ends the flow without a retry.
                    setScene( Scene.END_PROCESS );

	            }

                break;

	        }
	        case END_PROCESS : {

                // Dialogs are closed and the downloader stopped before FINISH builds the result.
                mDM.dismissAll();
                // ダイアログを閉じる
                this.mHandler.sendEmptyMessage( 2 );

	        	jp.co.bririnix.android.connect.net.HttpDownloader.cleanup();
	        	jp.co.bririnix.android.connect.net.HttpDownloader.stop();

	            setScene( Scene.FINISH );

	            break;
	        }

	        case FINISH : {

	        	// Intent結果を返す
    	        Intent returnIntent = new Intent();
    	        // The caller gets id and pass, both empty unless the server answered OK, the raw
    	        // token, which may be null, and AAFinished set to true.
    	        returnIntent.putExtra( "id", mImportAccountId  );
    	        returnIntent.putExtra( "pass", mImportPassword );
    	        returnIntent.putExtra( "token", mGetToken );
    	        returnIntent.putExtra( "AAFinished", true );
    	        setResult( RESULT_OK, returnIntent );
    	        finish();

	        	// おわり
	        	return false;
	        }
        }
        return true;
    }

    /**
     * Runs on the worker thread, so it only builds the adapter and leaves setAdapter to
     * AccountListHandler through message 0.
     */
    @SuppressWarnings("unchecked")
	private void setupAccountList() {

        mArrayAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_list_item_1);

        // Names are added in mAccounts order, so a list position equals an index into mAccounts.
        for (int i = 0; i < mAccounts.length; i++) {
        	mArrayAdapter.add(mAccounts[i].name);
        }

        mListViewHandler.sendEmptyMessage(0);

    	mListView.setOnItemClickListener( new AccountItemClickListener( this ) );

    }

    @Override
    public void onStart() {
        super.onStart();

        paused = false;
        running = true;

    	// On returning from request code 0, the token request restarts with a fresh timer after
    	// open dialogs are closed.
    	if ( mBackToHere ) {
        	mGetTokenTime = System.currentTimeMillis();
    		mBackToHere = false;
    		mDM.dismissAll();
            this.mHandler.sendEmptyMessage( 2 );
        	setScene( Scene.REGIST_CALLBACK );
    	}

    	// Only on the first start after onCreate; the worker thread, both handlers and the dialog
    	// manager are created once per activity.
    	if ( mFirst ) {
   			mFirst = false;
   			mThread = new Thread( this );
   			mThread.start();
   			mListViewHandler = new AccountListHandler( this );
   			mDM = new DialogManager( this );
   			mHandler = new AccountMessageHandler( this );
    	}
    }

    @Override
    public boolean onKeyDown( int aKeyCode, KeyEvent aEvent ) {
        // Back is consumed, so the flow can only end through FINISH.
        if ((aKeyCode == KeyEvent.KEYCODE_BACK)) {
            // BACKキー無効化
            return true;
        }
        return super.onKeyDown( aKeyCode, aEvent );
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Freezes the worker loop; routine() is not called again until onStart clears the flag.
        paused = true;
    }


	@Override
	public void run() {
        mTime = SystemClock.uptimeMillis();
        mLastTime = mTime;
        // 一時停止中は処理を進めず、routine()がfalseを返したら終了
        while ( running && ( paused || routine() ) ) {
            // Applies the scene chosen during this pass, so a setScene call takes effect on the
            // next routine() call.
            if ( mScene != mNextScene ) {
            	mScene = mNextScene;
            }
            // 1フレーム62msになるよう待つ
            if ( mTime - mLastTime < 62 ) {
                // Sleeps for the rest of the 62 ms frame, e.g. a 10 ms gap gives a 52 ms sleep.
                // mTime is then moved forward by the sleep so that it marks the end of the wait.
                long wait = 62 - ( mTime - mLastTime );
                try {
                    Thread.sleep( wait );
                } catch ( Exception e ) {
                    // 何もしない
                }
                mTime = wait + mTime;
            }
            mLastTime = mTime;
            mTime = SystemClock.uptimeMillis();
        }
	}
}
