/*
 * Shows the order-creation form for one task type, keeps its price up to date as the user edits
 * it, and posts the order to the server. onCreate reads the type and network codes from the
 * launching intent. From them it picks the label, icon, visible option blocks and per-unit price,
 * then wires the listeners. The quantity watcher and the quality checkbox recompute totals from
 * the shared doubleTaskPrice and priceMultiplier fields. The create button builds a form-encoded
 * body from the fields and runs VktCreateNewTask, whose onPostExecute shows success, an error or a
 * security or secret-code prompt, or recreates the session when authorization fails. The session
 * must be loaded in onCreate before any request, because its PHPSESSID goes into the request
 * cookie.
 */
package ru.dralelor.vkt4;

import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields below are filled in onCreate and then read by the listeners and by the AsyncTask
 * callbacks. All of these run on the main thread except doInBackground, which writes only
 * exceptionErrorText.
 */
public class Creation extends AppCompatActivity {
	
    
    //HashMap for VktSession class (user login session)
    HashMap<String, String> user;

    //VktSession class instance
    VktSessionManager VktSession;
    
    //EditText для ввода ссылки задания
    EditText editTextTaskUrl;
    
    //Кнопка для создания задания
    Button createTaskButton;
    
    //Кнопка перехода в раздел "мои кампании" (Camps)
    TextView campsButton;
    
    //ImageView для кнопки открытия окна "Выбор типа задания"
    ImageView creationTypesIntentButton;
    
    //EditText для ввода общего кол-ва выполнения заказа
    EditText editTextTotalQuantity;
    
    //Checkbox "только высококачественные аккаунты"
    CheckBox creationQualityAccountsCheckbox;
    
    //ProgressBar для бегунка, крутится при подключении к серверу
    ProgressBar littleProgressBar;
    
    //ProgressBar для большого фонового бегунка
    ProgressBar loadingimage;
    
    //Task (order) description text
    TextView task_type_name;
    
    //integer saved task_wtype icon reference
    int task_wtype_icon;
    
    //Price multiplier (2 when "only prime quality accounts" is checked, the price is doubled)
    int priceMultiplier = 1;
    
    //"Only prime quality accounts" flag sent with the request
    int isOnlyQualityAccounts = 0;
    
    //Youtube notifications flag sent with the request
    int isYoutubeNotificationsTurnedOn = 0;

    //ScrollView necessary to scroll down when a task is created or an error is returned
    ScrollView scrollview;

    //Option blocks and result blocks
	LinearLayout ageBlockWrapper;
    LinearLayout friendsBlockWrapper;
    LinearLayout creationSuccessBlock;
    LinearLayout creationErrorBlock;
    LinearLayout creationQualityAccountsBlock;

    //Error TextView
    TextView creationErrorText;
    
    //App options menu
    private Menu menu;
    
    /**
     * Hidden together with the age block for every wtype whose branch in onCreate hides age.
     */
    LinearLayout sexBlock;
    
    //Values entered by the user for the new task
    String taskName, taskUrl, minAge, maxAge, minFr, maxFr, dailyLimit, quantity;
    
    //Error text passed to the error handler, user balance
    String exceptionErrorText = "", balance;
    
    //LinearLayout, edittext and textview of security question layout
    EditText securityEdittextLayout, secretEdittextLayout;
    
    /**
     * These stay as the layout sets them until the server answers with a response code of 12, 14,
     * 15, 16 or 17. Their edit texts are sent with every request, so whatever the user types there
     * goes out with the next press of the create button.
     */
    LinearLayout securityKeyLayout, secretKeyLayout;
    
    TextView securityTextViewLayout, secretTextViewLayout;
    
    //Task type, social network type, sex and task price
    String taskType, taskWtype, taskSex, stringTaskPrice;
    /**
     * Per-unit price that every total is computed from. The switch in onCreate sets it, and
     * VktGetRequest can replace it. It stays 0.0 for a type code the switch has no case for, so
     * all totals then show 0.0.
     */
    double doubleTaskPrice;
    
    //App options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.creation_menu, menu);
        this.menu = menu;
        return true;
    }

    //Когда нажали на одну из кнопок в окне меню приложения
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each document item starts its own activity and returns true to mark the selection as
        // handled. Unknown ids go to the superclass so that system items still work.
        switch (item.getItemId()) {
            
            case R.id.action_about_programm:
                startActivity(new Intent(Creation.this, LicenseAgreement.class));
                return true;
                
            case R.id.action_about_programm_info:
                startActivity(new Intent(Creation.this, AboutApp.class));
                return true;
                
            case R.id.action_use_rules:
                startActivity(new Intent(Creation.this, UseRules.class));
                return true;
                
            case R.id.action_contacts:
                startActivity(new Intent(Creation.this, Contacts.class));
                return true;
                
            case R.id.action_logout:
                // finishAffinity closes this activity and every activity below it in the same task
                // before the session is logged out.
                finishAffinity();
                VktSession.logoutUser();
                return true;
                
			default:
				return super.onOptionsItemSelected(item);
        }
    }
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme has to be applied before super.onCreate and setContentView, otherwise the
        // inflated views would keep the manifest theme.
        if (MyApplication.instance.isNightModeEnabled()) {
            setTheme(R.style.ListActivityThemeDark);
        }
        else {
            setTheme(R.style.ListActivityThemeLight);
        }
        
    	super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_creation);
        
        /**
         * Create VktLogin Session Manager
         * */
        
        // VktLogin Session Manager Class
        VktSession = new VktSessionManager(getApplicationContext());
        
        // The session object is created before anything else reads user, because VktCreateNewTask
        // later takes PHPSESSID from that map for its cookie.
        VktSession.checkLogin();
        
        // Get user data from session
        user = VktSession.getUserDetails();
        
        // The extras arrive as strings. taskType is used both as a map key and as an int in the
        // price switch, so it has to be a decimal number.
        Intent intent = getIntent();
        
        // "type" is parsed with Integer.parseInt further down and taskWtype.equals is called on
        // "wtype" directly. The support FAQ's creation link opens this form with neither, so it then
        // offers the first type of the first network (VK, join a community).
        taskType = intent.hasExtra("type") ? intent.getStringExtra("type") : "1";
        taskWtype = intent.hasExtra("wtype") ? intent.getStringExtra("wtype") : "1";
        // Matches spinner position 0, which is also what onItemSelected reports when the spinner
        // first lays out.
        taskSex = "0";
        
    	//Toolbar
    	Toolbar toolbar = findViewById(R.id.toolbar);
    	setSupportActionBar(toolbar);

        //Little ProgressBar marquee
        littleProgressBar = findViewById(R.id.little_progressbar);

        //Whole screen ScrollView necessary to scroll down when a task is created or an error is returned
        scrollview = findViewById(R.id.creation_scroll);
    	
    	//ImageView для кнопки открытия окна "Выбор типа задания"
    	creationTypesIntentButton = findViewById(R.id.creation_types_intent_button);
    	// finish only closes this form, so the previous screen in the back stack shows again and
    	// no new activity is started.
    	creationTypesIntentButton.setOnClickListener(new View.OnClickListener() {
    		@Override 
    		public void onClick(View v) {
    			finish();
    		}
    	});
    	
        // The order of the items array defines the sex code that is sent. Position 0, 1 or 2
        // becomes taskSex "0", "1" or "2".
        Spinner creationSexSpinner = findViewById(R.id.creation_sex_spinner);
        String[] items = new String[]{getResources().getString(R.string.creation_doesnt_matter), getResources().getString(R.string.creation_sex_female), getResources().getString(R.string.creation_sex_male)};
        final ArrayAdapter<String> creationSexSpinnerAdapter = new ArrayAdapter<>(this, R.layout.spinner_layout, items);
        creationSexSpinner.setAdapter(creationSexSpinnerAdapter);
        creationSexSpinnerAdapter.setDropDownViewResource(R.layout.spinner_layout);
        creationSexSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position is sent as the sex parameter as it stands, so reordering the items
                // array changes what the server receives.
                taskSex = String.valueOf(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        
    	// Maps each task type code to its label text. Several codes share one label string and
    	// differ only by network. A code that is missing here makes get return null at the lookup
    	// below.
    	Map<String, String> taskKinds = new HashMap<>();
    	//VK
    	taskKinds.put("1", getResources().getString(R.string.creation_join_community));
    	taskKinds.put("2", getResources().getString(R.string.creation_add_like));
    	taskKinds.put("4", getResources().getString(R.string.creation_share_with_friends));
    	taskKinds.put("17", getResources().getString(R.string.creation_add_video));
    	taskKinds.put("8", getResources().getString(R.string.creation_site_share));
		taskKinds.put("54", getResources().getString(R.string.creation_vk_add_friends));
		taskKinds.put("50", getResources().getString(R.string.creation_join_group));
		taskKinds.put("51", getResources().getString(R.string.creation_add_class));
		taskKinds.put("52", getResources().getString(R.string.creation_post_share));
		taskKinds.put("53", getResources().getString(R.string.creation_site_share));
			
		//FB
		taskKinds.put("9", getResources().getString(R.string.creation_add_like));
		taskKinds.put("40", getResources().getString(R.string.creation_join_event));
		taskKinds.put("20", getResources().getString(R.string.creation_site_share));
		taskKinds.put("26", getResources().getString(R.string.creation_post_share));
			
		//YouTube
		taskKinds.put("23", getResources().getString(R.string.creation_subscribe));
		taskKinds.put("24", getResources().getString(R.string.creation_add_like_youtube));
		taskKinds.put("25", getResources().getString(R.string.creation_add_dislike_youtube));
			
		//Instagram
		taskKinds.put("18", getResources().getString(R.string.creation_subscribe));
		taskKinds.put("19", getResources().getString(R.string.creation_add_like));
			
		//Twitter
		taskKinds.put("10", getResources().getString(R.string.creation_twitter_follow));
		taskKinds.put("12", getResources().getString(R.string.creation_twitter_retweet));
		taskKinds.put("41", getResources().getString(R.string.creation_twitter_like_tweet));
			
		//OK
		taskKinds.put("36", getResources().getString(R.string.creation_post_share));
		taskKinds.put("37", getResources().getString(R.string.creation_site_share));
			
		//Quora
		taskKinds.put("1001", getResources().getString(R.string.creation_type_quora_like_answer));
		taskKinds.put("1002", getResources().getString(R.string.creation_type_quora_share_answer));
		taskKinds.put("1003", getResources().getString(R.string.creation_type_quora_follow_user));

		//TikTok
		taskKinds.put("1101", getResources().getString(R.string.creation_type_tiktok_like_video));
		taskKinds.put("1102", getResources().getString(R.string.creation_type_tiktok_follow_user));
		taskKinds.put("1103", getResources().getString(R.string.creation_type_tiktok_share));

		//TumBlr
		taskKinds.put("1301", getResources().getString(R.string.creation_type_tumblr_like_post));
		taskKinds.put("1302", getResources().getString(R.string.creation_type_tumblr_follow_blog));
		taskKinds.put("1303", getResources().getString(R.string.creation_type_tumblr_reblog));

		//Vimeo
		taskKinds.put("1401", getResources().getString(R.string.creation_type_vimeo_like_video));
		taskKinds.put("1402", getResources().getString(R.string.creation_type_vimeo_follow_user));

		//SoundCloud
		taskKinds.put("1601", getResources().getString(R.string.creation_type_soundcloud_like_track));
		taskKinds.put("1602", getResources().getString(R.string.creation_type_soundcloud_follow_user));
		taskKinds.put("1603", getResources().getString(R.string.creation_type_soundcloud_share_track));

		//Likee
		taskKinds.put("1701", getResources().getString(R.string.creation_type_likee_like_video));
		taskKinds.put("1702", getResources().getString(R.string.creation_type_likee_follow_user));

		// For a type not in the map this is null, and the label gets no text.
		String task_name_final = taskKinds.get(taskType);
        
        task_type_name = findViewById(R.id.creation_task_type_name);
        task_type_name.setText(task_name_final);
        
        //Age, friends, sex, quality accounts blocks to hide or show
        ageBlockWrapper = findViewById(R.id.creation_age_block_wrapper);
        friendsBlockWrapper = findViewById(R.id.creation_friends_block_wrapper);
        sexBlock = findViewById(R.id.creation_sex_block);
        creationQualityAccountsBlock = findViewById(R.id.creation_quality_accounts_block);

        securityKeyLayout = findViewById(R.id.creation_security_key_layout);
        securityTextViewLayout = findViewById(R.id.creation_security_key_textview);
        securityEdittextLayout = findViewById(R.id.creation_security_key_edittext);
        secretKeyLayout = findViewById(R.id.creation_secret_key_layout);
        secretTextViewLayout = findViewById(R.id.creation_secret_key_textview);
        secretEdittextLayout = findViewById(R.id.creation_secret_key_edittext);
        
        //проверяем "wtype" и выбираем соответствующую картинку
        if(taskWtype.equals("1")) {
        	// Only this branch makes the quality-accounts block visible. For every other wtype it
        	// stays as the layout defines it, so the checkbox and its price doubling can only be
        	// reached here.
        	task_wtype_icon = R.drawable.socnetwork_1_icon;
        	creationQualityAccountsBlock.setVisibility(View.VISIBLE);
        }
        // Each check is a separate if on a distinct value, so at most one branch runs. A wtype
        // with no branch leaves task_wtype_icon at 0 and all option blocks as the layout sets
        // them.
        if(taskWtype.equals("2")) {
        	task_wtype_icon = R.drawable.socnetwork_2_icon;
        }
        if(taskWtype.equals("3")) {
        	task_wtype_icon = R.drawable.socnetwork_3_icon;
        	// This branch hides age and sex but keeps the friends block. The later branches hide
        	// all three.
        	ageBlockWrapper.setVisibility(View.GONE);
        	sexBlock.setVisibility(View.GONE);
        }
        if(taskWtype.equals("4")) {
        	task_wtype_icon = R.drawable.socnetwork_4_icon;
        	ageBlockWrapper.setVisibility(View.GONE);
        	sexBlock.setVisibility(View.GONE);
        	friendsBlockWrapper.setVisibility(View.GONE);
        }
        if(taskWtype.equals("5")) {
        	task_wtype_icon = R.drawable.socnetwork_5_icon;
        	ageBlockWrapper.setVisibility(View.GONE);
        	sexBlock.setVisibility(View.GONE);
        	friendsBlockWrapper.setVisibility(View.GONE);
        }
        if(taskWtype.equals("8")) {
        	task_wtype_icon = R.drawable.socnetwork_8_icon;
        }
        if(taskWtype.equals("9")) {
        	task_wtype_icon = R.drawable.socnetwork_9_icon;
        	ageBlockWrapper.setVisibility(View.GONE);
        	sexBlock.setVisibility(View.GONE);
        	friendsBlockWrapper.setVisibility(View.GONE);
        }
        if(taskWtype.equals("10")) {
        	task_wtype_icon = R.drawable.socnetwork_10_icon;
        	ageBlockWrapper.setVisibility(View.GONE);
        	sexBlock.setVisibility(View.GONE);
        	friendsBlockWrapper.setVisibility(View.GONE);
        }
        if(taskWtype.equals("11")) {
        	task_wtype_icon = R.drawable.socnetwork_11_icon;
        	ageBlockWrapper.setVisibility(View.GONE);
        	sexBlock.setVisibility(View.GONE);
        	friendsBlockWrapper.setVisibility(View.GONE);
        }
        if(taskWtype.equals("13")) {
        	task_wtype_icon = R.drawable.socnetwork_13_icon;
        	ageBlockWrapper.setVisibility(View.GONE);
        	sexBlock.setVisibility(View.GONE);
        	friendsBlockWrapper.setVisibility(View.GONE);
        }
        if(taskWtype.equals("14")) {
        	task_wtype_icon = R.drawable.socnetwork_14_icon;
        	ageBlockWrapper.setVisibility(View.GONE);
        	sexBlock.setVisibility(View.GONE);
        	friendsBlockWrapper.setVisibility(View.GONE);
        }
        if(taskWtype.equals("16")) {
        	task_wtype_icon = R.drawable.socnetwork_16_icon;
        	ageBlockWrapper.setVisibility(View.GONE);
        	sexBlock.setVisibility(View.GONE);
        	friendsBlockWrapper.setVisibility(View.GONE);
        }
		if(taskWtype.equals("17")) {
			task_wtype_icon = R.drawable.socnetwork_17_icon;
			ageBlockWrapper.setVisibility(View.GONE);
			sexBlock.setVisibility(View.GONE);
			friendsBlockWrapper.setVisibility(View.GONE);
		}
        
        ImageView taskWtypeIcon = findViewById(R.id.creation_wtype_icon);
        // The icon id comes from the wtype chain above and is 0 when no branch matched.
        taskWtypeIcon.setImageResource(task_wtype_icon);
        
        // Sets both the text shown as the unit price and the double used in every total. Codes
        // with the same price share one case group. A code with no case leaves stringTaskPrice
        // null and doubleTaskPrice at 0. Integer.parseInt throws if taskType is not a number.
        switch(Integer.parseInt(taskType)) {
        	case 18:
        		stringTaskPrice = "1.00";
        		doubleTaskPrice = 1;
        		break;
        	case 19:
            case 9:
            	stringTaskPrice = "0.75";
            	doubleTaskPrice = 0.75;
            	break;
        	case 2:
            	stringTaskPrice = "0.15";
            	doubleTaskPrice = 0.15;
            	break;
        	case 35:
    		case 36:
    		case 37:
            case 1:
            	stringTaskPrice = "1.00";
            	doubleTaskPrice = 1;
            	break;
        	case 50:
            case 51:
            case 52:
            case 53:
            	stringTaskPrice = "1.00";
            	doubleTaskPrice = 1;
            	break;
        	case 41:
            case 12:
            	stringTaskPrice = "0.75";
            	doubleTaskPrice = 0.75;
            	break;
        	case 4:
            case 17:
        	case 8:
        	case 20:
            case 26:
            case 24:
            case 25:
            	stringTaskPrice = "1.00";
            	doubleTaskPrice = 1;
            	break;
            case 10:
            	stringTaskPrice = "0.45";
            	doubleTaskPrice = 0.45;
            	break;
        	case 13:
            	stringTaskPrice = "1.80";
            	doubleTaskPrice = 1.8;
            	break;
            case 23:
            	stringTaskPrice = "1.00";
            	doubleTaskPrice = 1;
            	break;
            case 38:
            	stringTaskPrice = "8.00";
            	doubleTaskPrice = 8;
            	break;
            case 39:
            	stringTaskPrice = "4.00";
            	doubleTaskPrice = 4;
            	break;
            case 40:
            	stringTaskPrice = "1.00";
            	doubleTaskPrice = 1;
            	break;
            case 54:
            	stringTaskPrice = "0.75";
            	doubleTaskPrice = 0.75;
            	break;
			case 1001:
			case 1002:
			case 1003:
				stringTaskPrice = "1.50";
				doubleTaskPrice = 1.5;
				break;
			case 1101:
			case 1102:
			case 1103:
				stringTaskPrice = "0.75";
				doubleTaskPrice = 0.75;
				break;
			case 1301:
			case 1302:
			case 1303:
				stringTaskPrice = "0.75";
				doubleTaskPrice = 0.75;
				break;
			case 1401:
			case 1402:
				stringTaskPrice = "1.00";
				doubleTaskPrice = 1.00;
				break;
			case 1601:
			case 1602:
			case 1603:
				stringTaskPrice = "0.75";
				doubleTaskPrice = 0.75;
				break;
			case 1701:
			case 1702:
				stringTaskPrice = "0.75";
				doubleTaskPrice = 0.75;
				break;
        }
        
        // Setting start values below EditTexts:
        ((EditText) findViewById(R.id.creation_minage)).setText("0");
        ((EditText) findViewById(R.id.creation_maxage)).setText("99");
        ((EditText) findViewById(R.id.creation_minfriends)).setText("0");
        ((EditText) findViewById(R.id.creation_maxfriends)).setText("9999");
        ((EditText) findViewById(R.id.creation_total_quantity)).setText("1000");
        ((EditText) findViewById(R.id.creation_daily_limit)).setText("0");
        
        //setting the total price here:
        double doubleTotalPrice = Math.round((1000 * doubleTaskPrice) * priceMultiplier * 100);

        ((TextView) findViewById(R.id.creation_total_price)).setText(String.valueOf(doubleTotalPrice / 100));            
        ((TextView) findViewById(R.id.creation_task_price)).setText(stringTaskPrice);
        
        // The initial total above is computed by hand because the quantity text is set to 1000
        // before the watcher is attached, so the watcher never fires for that default.
        editTextTotalQuantity = findViewById(R.id.creation_total_quantity);
                
        // Recomputes the total price on every edit of the quantity field from the current
        // doubleTaskPrice and priceMultiplier. A later price change from the checkbox or
        // VktGetRequest is therefore picked up on the next edit.
        TextWatcher total_quantity_edittext_watcher = new TextWatcher() {
            double quantity;
            public void afterTextChanged(Editable s) {
                // Reads the field itself rather than the Editable argument. An empty field counts
                // as a quantity of 0, so clearing it shows a total of 0.0.
                if((!(editTextTotalQuantity.getText().toString()).equals(""))) {
                    // Parsed as a double, so digits beyond the int range do not throw.
                    quantity = Double.parseDouble(editTextTotalQuantity.getText().toString());
                }
                else {
                    quantity = 0;
                }

                // Rounded to cents before dividing. For example, 1000 × 0.75 × 2 × 100 = 150000
                // gives "1500.0". The product is done in double, so it cannot overflow.
                double totalCost = Math.round((quantity * doubleTaskPrice) * priceMultiplier * 100);

                ((TextView) findViewById(R.id.creation_total_price)).setText(String.valueOf(totalCost / 100));                
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        };
        
        // Attaching after the default value is set keeps the watcher from running during setup.
        editTextTotalQuantity.addTextChangedListener(total_quantity_edittext_watcher);
        
        editTextTaskUrl = findViewById(R.id.creation_taskurl);
        
        //Task creation button
        createTaskButton = findViewById(R.id.creation_new_task_button);
        // On each press the handler reads every field again, builds the form body and starts one
        // VktCreateNewTask. The button stays unclickable until that task's onPostExecute runs,
        // which prevents a second order from being sent while one is in flight.
        createTaskButton.setOnClickListener(new View.OnClickListener() { //клик по кнопке "создать задание"
            public void onClick(View v) {
                //присваиваем соответствующим переменным создаваемого на сервере результата информацию, вводимую пользователем

            	taskName = ((EditText) findViewById(R.id.creation_taskname)).getText().toString();
                // The age, friends, limit and quantity fields are read as raw text and are not
                // checked here. Any validation of their values happens on the server.
                taskUrl = ((EditText) findViewById(R.id.creation_taskurl)).getText().toString();
                minAge = ((EditText) findViewById(R.id.creation_minage)).getText().toString();
                maxAge = ((EditText) findViewById(R.id.creation_maxage)).getText().toString();
                minFr = ((EditText) findViewById(R.id.creation_minfriends)).getText().toString();
                maxFr = ((EditText) findViewById(R.id.creation_maxfriends)).getText().toString();
                dailyLimit = ((EditText) findViewById(R.id.creation_daily_limit)).getText().toString();
                quantity = ((EditText) findViewById(R.id.creation_total_quantity)).getText().toString();
                
                // Free-text values go through encodeParam, so an & or = typed into the name, URL
                // or answers cannot split the form body. The quantity is sent as both limiter and
                // max. The URL is sent as both url and link.
                String vktRequestLine = "action=new_task&test=0&is_cool=1&add_near_cities=0&show_owner=0&from_time=0&until_time=24&reaction=1&task_name="+encodeParam(taskName)+"&min_age="+minAge+"&max_age="+maxAge+"&min_fr="+minFr+"&max_fr="+maxFr+"&url="+encodeParam(taskUrl)+"&link="+encodeParam(taskUrl)+"&type="+taskType+"&sex="+taskSex+"&daily_limit="+dailyLimit+"&limiter="+quantity+"&max="+quantity+"&quality_accounts="+isOnlyQualityAccounts+"&youtube_notifications="+isYoutubeNotificationsTurnedOn+"&security_answer="+encodeParam(securityEdittextLayout.getText().toString())+"&check_code="+encodeParam(secretEdittextLayout.getText().toString());


                // Clears the result of the previous attempt before trying again. These two blocks
                // are assigned later in onCreate, which works because a click can only arrive
                // after onCreate has returned.
                creationSuccessBlock.setVisibility(View.GONE);
                creationErrorBlock.setVisibility(View.GONE);
                
                //проверяем, есть ли интернет
                if(!isNetworkAvailable()) {

                    // With no active connection only a dialog is shown. The button stays clickable
                    // and no task is started.
                    String notifTitle = getResources().getString(R.string.error);
                    String notifText = getResources().getString(R.string.error_not_connection);
                    String notifOkText = getResources().getString(R.string.error_ok);
                    
                    new NotClosingActivityExceptionHandler
                    (Creation.this, "", notifTitle, notifText, notifOkText);
                    
                    return;
                }
                else {
                    // The spinner and the disabled button are undone in onPostExecute on every
                    // path, errors included.
                    littleProgressBar.bringToFront();
                    littleProgressBar.setVisibility(View.VISIBLE);
                    createTaskButton.setClickable(false);

                    new VktCreateNewTask().execute("https://service.example/api/all.php", vktRequestLine);
                }
            }
        });
        
        //Success LinearLayout
        creationSuccessBlock = findViewById(R.id.creation_success_block);
        
        //Quality Accounts Checkbox
        creationQualityAccountsCheckbox = findViewById(R.id.creation_quality_accounts_checkbox);
        // Keeps the quality flag and the price doubling in step. Checked gives
        // isOnlyQualityAccounts 1 and priceMultiplier 2, so a unit price of 0.75 shows as 1.5. For
        // 1000 units the total becomes 1000 × 0.75 × 2 × 100 = 150000, shown as 1500.0.
        creationQualityAccountsCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            		
                // The multiplier is read by the quantity watcher as well, so later quantity edits
                // keep the doubled price.
                priceMultiplier = (creationQualityAccountsCheckbox.isChecked()) ? 2 : 1;
                
                isOnlyQualityAccounts = (creationQualityAccountsCheckbox.isChecked()) ? 1 : 0;
            		
                ((TextView) findViewById(R.id.creation_task_price)).setText(String.valueOf(doubleTaskPrice * priceMultiplier));
            		
                // An empty quantity gives a total of 0.
                double totalValue = 0;
            		
                // Uses the same empty-means-zero rule as the quantity watcher, so both paths show
                // the same total for the same field state.
                if(!editTextTotalQuantity.getText().toString().equals("")) {
                    totalValue = Double.parseDouble(editTextTotalQuantity.getText().toString());
                }
            		
                // Rounded to whole cents before dividing by 100. For example, 333 × 0.15 × 1 × 100
                // is 4995 after rounding, which shows as 49.95.
                double total_cost = Math.round((totalValue * doubleTaskPrice) * priceMultiplier * 100);

                ((TextView) findViewById(R.id.creation_total_price)).setText(String.valueOf(total_cost / 100));                
            }
        });
        
        //Error LinearLayout
        creationErrorBlock = findViewById(R.id.creation_error_block);
        creationErrorText = findViewById(R.id.creation_error_text);
        
        //Camps redirect button
        campsButton = findViewById(R.id.creation_camps_redirect);
        // Opens the campaign list on top of this form, so going back returns here with the entered
        // values still in place.
        campsButton.setOnClickListener(new View.OnClickListener() {
			@Override 
			public void onClick(View v) {
				Intent intent = new Intent(Creation.this, Camps.class);
		        startActivity(intent);
			}
    	});
    }
    
    //Кодирует значение для тела запроса application/x-www-form-urlencoded
    private static String encodeParam(String value) {
        // Encodes as application/x-www-form-urlencoded, for example "a b&c" becomes "a+b%26c".
        // UTF-8 is always supported on the platform, so the unencoded fallback is not reached in
        // practice.
        try {
            return URLEncoder.encode(value, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            return value;
        }
    }
    
    /**
     * Returns false when there is no active network at all, as well as when the active network is
     * not connected yet.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    
    /**
     * Fetches a JSON document by GET and, on success, replaces the unit price with one derived
     * from a media duration. doInBackground returns null on 404, 500, an empty body or any
     * exception, and callers get no error detail.
     */
    private class VktGetRequest extends AsyncTask<String, Void, String> {  
        protected String doInBackground(String... urls) {
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
                
            try {
                URL url = new URL(urls[0]);
                    
                urlConnection = (HttpURLConnection) url.openConnection();
                
                // Status codes other than 404 and 500 that signal an error make getInputStream
                // throw. The catch then swallows the exception, and the method returns null.
                urlConnection.setRequestMethod("GET");
                
                urlConnection.connect();
                    
                //урл недоступен (ошибка 404, попробуйте позже -->> 500)
                int responseCode = urlConnection.getResponseCode();
                if(responseCode == HttpURLConnection.HTTP_NOT_FOUND || responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR){
                    return null;
                }
                    
                InputStream inputStream = urlConnection.getInputStream();
                StringBuffer buffer = new StringBuffer();  
                
                if (inputStream == null) {  
                    return null;  
                }  
                
                reader = new BufferedReader(new InputStreamReader(inputStream));  
                
                String line;  
                
                // readLine strips line ends, so each line is re-terminated with "\n". A non-empty
                // body therefore always ends with a newline.
                while ((line = reader.readLine()) != null) {
                    buffer.append(line + "\n");
                }  
                
                if (buffer.length() == 0) {
                    return null;  
                }  
                    
                return buffer.toString();
            }
            catch(Exception e) { }
            finally {
                if(urlConnection != null) {
                    urlConnection.disconnect();
                }
                    
                if(reader != null) {
                    try {
                            reader.close();
                    }
                    catch (final IOException e) { }
                }
            }
                
            // Reached only after an exception, because every path inside the try returns.
            return null;
        }
                    
        /**
         * Reads items[0].contentDetails.duration and turns it into a price of 0.12 for every
         * started 20 seconds. A missing key or a non-JSON body throws JSONException, which is
         * ignored, so the price stays unchanged.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            
            String durationAsString;
            
            try {
                JSONObject json = new JSONObject(result);
                double minutesElapsed;
                int videoCost;
                
                durationAsString = json.getJSONArray("items").getJSONObject(0).getJSONObject("contentDetails").getString("duration");
                
                // For example, "PT1H2M3S" gives 3723 seconds, and 3723 / 20 = 186.15. That rounds
                // up to 187, and 187 × 12 / 100 = 22.44.
                videoCost = getDuration(durationAsString);
                minutesElapsed = videoCost;
                minutesElapsed = (minutesElapsed / 20);
                
                // Only the unit-price label is updated here. The total label keeps its old value
                // until the quantity or the checkbox changes.
                doubleTaskPrice = Math.ceil(minutesElapsed) * 12 / 100;
                
                ((TextView) findViewById(R.id.creation_task_price)).setText(String.valueOf(doubleTaskPrice));
            }
            catch (JSONException e) {
            }
        }
    }
    
    //Переводит длительность вида "PT1H2M3S" в секунды
    private int getDuration(String durationAsString) {
        // Drops the first two characters, the "PT" of an ISO 8601 duration, and keeps only the
        // hour, minute and second parts.
        String duration = durationAsString.substring(2);

        // Each row pairs a unit letter with its length in seconds. The rows are ordered from
        // largest to smallest, as the units appear in the string.
        Object durationElements[][] = {{"H", 3600}, {"M", 60}, {"S", 1}};

        int indexOfSign, lastCutPosition = 0;
        String durationElementLetter, digitsValueString;
        int finalResult = 0;

        // Each unit that is present consumes its digits and its letter from the front of the
        // string, so the next unit is always searched in what remains.
        for (int i = 0; i < durationElements.length; i++) {
            durationElementLetter = (String)durationElements[i][0];
            indexOfSign = duration.indexOf(durationElementLetter);

			if (indexOfSign != -1) {
                // For example, with "1H2M3S": H at index 1 adds 1 × 3600 and leaves "2M3S". Then M
                // adds 2 × 60 and leaves "3S", and S adds 3, for a total of 3723. A missing unit,
                // as in "5M", is just skipped.
                digitsValueString = duration.substring(0, indexOfSign);
                finalResult += Integer.parseInt(digitsValueString) * (int)durationElements[i][1];
                lastCutPosition = digitsValueString.length()+1;
                duration = duration.substring(lastCutPosition);
			}
		}

        return finalResult;
    }

    /**
     * Rounds half up to the given number of decimal places and throws IllegalArgumentException for
     * a negative count.
     */
    private static double round(double value, int places) {
        if (places < 0) {
            throw new IllegalArgumentException();
        }

        // The BigDecimal(double) constructor keeps the exact binary value. round(2.675, 2)
        // therefore gives 2.67, because the stored value is slightly below 2.675.
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }
    
    /**
     * Posts the order form. On 404, 500, a null stream, an empty body or any other failure, it
     * sets exceptionToBeThrown and the activity's exceptionErrorText, which onPostExecute reports.
     */
    private class VktCreateNewTask extends AsyncTask<String, Void, String> {
        /**
         * Set on every failure path in doInBackground. onPostExecute checks it before it looks at
         * the result, so a recorded failure always wins over the body.
         */
        private Exception exceptionToBeThrown;

        protected String doInBackground(String... urls) {
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;

            try {
                URL url = new URL(urls[0]);

                // The second argument is the form body that was already built by the click
                // handler.
                String urlParameters = urls[1];
                
                urlConnection = (HttpURLConnection) url.openConnection();
                
                // Content-Length has to be the byte count of the UTF-8 body, not its character
                // count. Both are equal only when the body is all ASCII.
                byte[] postData = urlParameters.getBytes(StandardCharsets.UTF_8);
                int postDataLength = postData.length;
                
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConnection.setRequestProperty("charset", "utf-8");
                
                //Setting OS-HEADER = android request header
                urlConnection.setRequestProperty("OS-HEADER", "android");
                
                //Cookie с PHPSESSID из сессии пользователя и a=1
                urlConnection.setRequestProperty("Cookie", "PHPSESSID=" + user.get("PHPSESSID") + "; a=1");
                
                // Caching is disabled and output is enabled before the stream is opened, because
                // these settings cannot change once the connection is connected.
                urlConnection.setRequestProperty("Content-Length", Integer.toString(postDataLength));
                urlConnection.setUseCaches(false);
                urlConnection.setDoOutput(true);
                // Getting the output stream already opens the connection and sends the headers, so
                // the connect call after it has no further effect. try-with-resources closes the
                // stream before the response is read.
                try(DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream())) {
                    wr.write(postData);
                }
                    
                urlConnection.connect();
                    
                //урл недоступен (ошибка 404, попробуйте позже -->> 500)
                int responseCode = urlConnection.getResponseCode();
                // Only 404 and 500 get their own codes. For other error statuses, getInputStream
                // throws and the catch block records the stack trace instead.
                if(responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    exceptionToBeThrown = new MyNewException();
                    exceptionErrorText = "404";
                    return null;
                }
                if(responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    exceptionToBeThrown = new MyNewException();
                    exceptionErrorText = "500";
                    return null;
                }
                    
                // Reading the response starts only after the whole body has been written and the
                // stream has been closed.
                InputStream inputStream = urlConnection.getInputStream();
                StringBuffer buffer = new StringBuffer();  
                
                if (inputStream == null) {
                    exceptionToBeThrown = new MyNewException();
                    exceptionErrorText = "null_string_returned";
                    return null;
                }
                
                reader = new BufferedReader(new InputStreamReader(inputStream));
                
                String line;
                
                // Lines are rejoined with "\n" after each one, so a non-empty reply never comes
                // back as an empty string.
                while ((line = reader.readLine()) != null) {
                    buffer.append(line + "\n");
                }  
                
                if (buffer.length() == 0) {
                    exceptionToBeThrown = new MyNewException();
                    exceptionErrorText = "empty_string_returned";
                    return null;
                }  
                    
                // The raw text is handed to onPostExecute, which decides between JSON handling and
                // the known plain-text database error.
                return buffer.toString();

            }
            catch(Exception e) {
                //в случае эксепшена, возвращается лог с текстом эксепшена (ошибки)
                StringWriter sw = new StringWriter();  
                // The full stack trace becomes the error text that is passed on to
                // JSONExceptionHandler.
                e.printStackTrace(new PrintWriter(sw));  
                String exceptionAsString = sw.toString();

                // Recorded for onPostExecute, which shows the error on the main thread.
                exceptionToBeThrown = e;
                // AsyncTask makes writes from doInBackground visible to onPostExecute, so this
                // activity field can be written on the worker thread here.
                exceptionErrorText = exceptionAsString;
            }
            finally {
                if(urlConnection != null) {
                    urlConnection.disconnect();
                }
                    
                if(reader != null) {
                    try {
                        reader.close();
                    }
                    catch (final IOException e) { }
                }
            }
                
            // Reached only from the catch block, with the exception already recorded.
            return null;

        }
                        
        /**
         * Runs on the main thread and acts on the first matching case. A recorded failure comes
         * first, then the null, empty and database-error checks, then authorization failure, and
         * finally the response codes in the JSON.
         */
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Undone before any branch returns, so every outcome makes the button usable again and
            // hides the spinner.
            createTaskButton.setClickable(true);
            littleProgressBar.setVisibility(View.GONE);
            
            // Reports the recorded error text, for example "404" or a stack trace, together with
            // the generic server-request message.
            if(exceptionToBeThrown!=null) {
                new JSONExceptionHandler(Creation.this, exceptionErrorText, getResources().getString(R.string.error), getResources().getString(R.string.error_server_request), getResources().getString(R.string.error_ok));
                return;
            }

            if(result == null) {
                // doInBackground sets exceptionToBeThrown whenever it returns null, so this is
                // only a guard.
                return;
            }

            if(result.equals("")) {
                new JSONExceptionHandler(Creation.this, "empty_response", getResources().getString(R.string.error), getResources().getString(R.string.error_server_request), getResources().getString(R.string.error_ok));
                return;
            }

            // The server's database-error text is matched without the line ends the reader added.
            // Any change in its wording falls through to JSON parsing and then to the generic
            // processing error.
            if(result.trim().equals("Невмозожно установить соединение с базой данных, приносим свои извинения.")) {
                // Uses the same dialog as the other server errors, with "db_bad" as its detail
                // text.
                new JSONExceptionHandler(Creation.this, "db_bad", getResources().getString(R.string.error), getResources().getString(R.string.error_server_request), getResources().getString(R.string.error_ok));
                return;
            }


            // The first parse is only used to detect an authorization failure. A JSONException is
            // ignored here, so non-JSON text goes on to the second parse, which reports it.
            String desc;
            try {
                JSONObject errorMessage = new JSONObject(result);
                if(errorMessage.has("desc")) {
                    desc = errorMessage.get("desc").toString();
                } else {
                    desc = "no_desc";
                }
                // Recreates the session, and nothing else on this screen changes. The form keeps
                // its values for another attempt.
                if(desc.equals("Authorization failed")) {
                    VktSession.recreateSession(Creation.this);
                    return;
                }
            }
            catch(JSONException e) {
                //do nothing
            }
            

            // The body is parsed again in full, so an error raised by any getString below also
            // ends in the processing-error dialog.
            try {
                JSONObject obj = new JSONObject(result);

                // Code 12 asks a security question and takes its text from "question". Codes 14 to
                // 17 use the secret-code field and take its prompt from "desc". After filling the
                // field, the user presses the create button again, and the answer goes out as
                // security_answer or check_code.
                if (obj.has("response") && (obj.getString("response").equals("12") || obj.getString("response").equals("14") || obj.getString("response").equals("15") || obj.getString("response").equals("16") || obj.getString("response").equals("17"))) {
                    if(obj.getString("response").equals("12")) {
                        securityKeyLayout.setVisibility(View.VISIBLE);
                        securityTextViewLayout.setText(obj.getString("question"));
                    } else {
                        secretKeyLayout.setVisibility(View.VISIBLE);
                        secretTextViewLayout.setText(obj.getString("desc"));
                    }
                }
                else if (obj.has("response") && obj.getString("response").equals("1")) {
                    // Code 1 means the order was created. The scroll is posted so that it runs
                    // after the newly visible block has been laid out, which lets fullScroll reach
                    // it.
                    creationSuccessBlock.setVisibility(View.VISIBLE);
                            scrollview.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollview.fullScroll(ScrollView.FOCUS_DOWN);
                                }
                            });
                }
                else {
                    // Any other reply is shown as an error. If both "errors" and "desc" are
                    // present, the desc block runs second and its text replaces the errors text.
                    if(obj.has("errors")) {
                        Spanned sped;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            sped = Html.fromHtml(obj.getString("errors"), Html.FROM_HTML_MODE_LEGACY);
                        } else {
                            sped = Html.fromHtml(obj.getString("errors"));
                        }

                        // Html.fromHtml resolves tags and entities. Concatenating the result with
                        // a string keeps only its plain text, so the HTML spans are lost.
                        Spannable spanText = new SpannableString(getString(R.string.creation_error_occured) + " " + sped);
                        spanText.setSpan(new ForegroundColorSpan(Color.RED), 0, 17, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        creationErrorText.setText(spanText);
                        creationErrorBlock.setVisibility(View.VISIBLE);
                        scrollview.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollview.fullScroll(ScrollView.FOCUS_DOWN);
                            }
                        });
                    }
                    // This is the same display path as for "errors" above, but with the server's
                    // desc text.
                    if(obj.has("desc")) {
                        Spanned sped;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            sped = Html.fromHtml(obj.getString("desc"), Html.FROM_HTML_MODE_LEGACY);
                        } else {
                            sped = Html.fromHtml(obj.getString("desc"));
                        }

                        Spannable spanText = new SpannableString(getString(R.string.creation_error_occured) + " " + sped);
                        spanText.setSpan(new ForegroundColorSpan(Color.RED), 0, 17, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        creationErrorText.setText(spanText);
                        creationErrorBlock.setVisibility(View.VISIBLE);
                        scrollview.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollview.fullScroll(ScrollView.FOCUS_DOWN);
                            }
                        });
                    }
                }
            }
            //eсли не попали в какой-нибудь преобразуемый элемент JSONObject
            catch (JSONException e) {
                // The trace of the parsing failure is shown with the data-processing message, not
                // with the server-request message used for transport errors.
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                String exceptionAsString = sw.toString();

                new JSONExceptionHandler(Creation.this, exceptionAsString, getResources().getString(R.string.error), getResources().getString(R.string.error_occurred_while_processing_data), getResources().getString(R.string.error_ok));
            }
         
        }
    }
}
