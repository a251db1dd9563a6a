/*
 * Shows the task types that can be created for one social network and opens the creation form for
 * the chosen type. The caller passes the network code as the "wtype" string extra. onCreate picks
 * the theme, checks the session, looks up every network block and type row, then switches on the
 * parsed code to make one block visible and run the matching handler method. Each handler gives
 * its rows click listeners that start Creation with the same "wtype" plus a fixed "type" code,
 * leaving this screen on the back stack. The options menu handles logout and opens the
 * informational screens.
 */
package ru.dralelor.vkt4;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;

/**
 * Both the visible block and the listeners depend only on the "wtype" extra read once in onCreate,
 * so recreating the activity with the same intent rebuilds the same screen.
 */
public class CreationTypes extends AppCompatActivity {
    /**
     * Back control in the layout; its listener finishes this screen instead of opening a new one.
     */
    ImageView creationNetworksIntentButton;
    /**
     * Created in onCreate from the application context and used again by the logout menu item, so
     * menu handling relies on onCreate having run first.
     */
    VktSessionManager VktSession;
    /**
     * Filled once from the session manager in onCreate; later code in this class does not refresh
     * it.
     */
    HashMap<String, String> user;
    /**
     * Network code exactly as received, kept as a string so listeners forward it unchanged, e.g.
     * "5" is parsed for the switch but sent onward as "5".
     */
    String taskWtype;
    /**
     * Copied from the "creation_info" extra; null when the caller did not supply it.
     */
    String creationInfo;

    /**
     * Fields ending in "Buttons" are whole network blocks toggled by the switch in onCreate; the
     * others are single type rows inside a block that get click listeners.
     */
    RelativeLayout vkButtons;
    RelativeLayout vkJoinGroup;
    RelativeLayout vkLike;
    RelativeLayout vkShareWithFriends;
    RelativeLayout vkGroupShare;
    RelativeLayout vkAddFriends;

    RelativeLayout fbLike;
    RelativeLayout fbSiteShare;
    RelativeLayout fbPostShare;

    RelativeLayout twButtons;
    RelativeLayout twFollow;
    RelativeLayout twRetweet;
    RelativeLayout twTweetLike;

    RelativeLayout inSubscribe;
    RelativeLayout inLike;

    RelativeLayout ytButtons;
    RelativeLayout ytSubscribe;
    RelativeLayout ytLike;
    RelativeLayout ytDislike;

    RelativeLayout okButtons;
    RelativeLayout okJoinGroup;
    RelativeLayout okAddClass;
    RelativeLayout okPostShare;
    RelativeLayout okSiteShare;

    RelativeLayout androidButtons;
    RelativeLayout androidAppInstall;

    RelativeLayout quoraButtons;
    RelativeLayout quoraLikeAnswer;
    RelativeLayout quoraShareAnswer;
    RelativeLayout quoraFollowUser;

    RelativeLayout tiktokButtons;
    RelativeLayout tiktokLikeVideo;
    RelativeLayout tiktokFollowUser;
    RelativeLayout tiktokShareVideo;

    RelativeLayout tumblrButtons;
    RelativeLayout tumblrLike;
    RelativeLayout tumblrFollow;
    RelativeLayout tumblrReblog;

    RelativeLayout vimeoButtons;
    RelativeLayout vimeoLike;
    RelativeLayout vimeoSubscribe;

    RelativeLayout soundcloudButtons;
    RelativeLayout soundcloudLike;
    RelativeLayout soundcloudFollow;
    RelativeLayout soundcloudShare;

    RelativeLayout likeeButtons;
    RelativeLayout likeeLikeVideo;
    RelativeLayout likeeFollowUser;

    String taskType;


    /**
     * Set when the framework calls onCreateOptionsMenu, so it stays null until the menu has been
     * built.
     */
    private Menu menu;

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        getMenuInflater().inflate( R.menu.creation_menu, menu );
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        // Handle item selection
        switch ( item.getItemId() ) {
            case R.id.action_logout:         // если action_logout
                // Closes this activity and those below it in the task with the same affinity
                // before the session manager logs out, so the user cannot navigate back into these
                // screens.
                finishAffinity();
                VktSession.logoutUser();
                return true;
            case R.id.action_use_rules:         // если action_use_rules
                // These info screens are pushed on top, so Back returns here with the same network
                // block still shown.
                startActivity( new Intent( this, UseRules.class ) );
                return true;
            case R.id.action_about_programm: // если action_about_programm
                startActivity( new Intent( this, LicenseAgreement.class ) );
                return true;
            case R.id.action_about_programm_info: // если action_about_programm_info
                startActivity( new Intent( this, AboutApp.class ) );
                return true;
            case R.id.action_contacts: // если action_contacts
                startActivity( new Intent( this, Contacts.class ) );
                return true;
            default:
                // Lets the superclass handle items this menu does not define, such as home
                // navigation.
                return super.onOptionsItemSelected( item );
        }
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {

        // The theme is chosen before super.onCreate and setContentView so the window and inflated
        // views use the dark or light style from the start.
        if ( MyApplication.instance.isNightModeEnabled() ) {
            setTheme( R.style.ListActivityThemeDark );
        } else {
            setTheme( R.style.ListActivityThemeLight );
        }

        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_creation_types );
        // Must come after setContentView because the toolbar is looked up in that layout.
        setSupportActionBar( findViewById( R.id.creation_type_toolbar ) );

        // Uses the application context, so the session manager does not hold a reference to this
        // activity.
        VktSession = new VktSessionManager( getApplicationContext() );
        VktSession.checkLogin();

        // Read after checkLogin so the details come from the session as it stands after that
        // check.
        user = VktSession.getUserDetails();

        Intent intent = getIntent();
        // getStringExtra returns null when the extra is missing; the switch below parses this
        // value.
        taskWtype = intent.getStringExtra( "wtype" );
        creationInfo = intent.getStringExtra( "creation_info" );

        // Назначение кнопкам их функций
        creationNetworksIntentButton = findViewById( R.id.creation_networks_intent_button );
        // Finishing pops this screen and returns to whichever screen started it.
        creationNetworksIntentButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // No result is set, so the previous screen just resumes.
                finish();
            }
        } );

        // Назначение блоков VK
        vkButtons = findViewById( R.id.creation_wtype_1 );

        // Назначение блоков TW
        twButtons = findViewById( R.id.creation_wtype_3 );

        // Назначение блоков YT
        ytButtons = findViewById( R.id.creation_wtype_5 );

        // Назначение блоков OK
        okButtons = findViewById( R.id.creation_wtype_8 );

        // Each block id ends in the network code the switch compares against, e.g.
        // creation_wtype_9 is the block shown when wtype is 9.
        androidButtons = findViewById( R.id.creation_wtype_9 );

        quoraButtons = findViewById( R.id.creation_wtype_10 );

        tiktokButtons = findViewById( R.id.creation_wtype_11 );

        tumblrButtons = findViewById( R.id.creation_wtype_13 );

        vimeoButtons = findViewById( R.id.creation_wtype_14 );

        soundcloudButtons = findViewById( R.id.creation_wtype_16 );

        likeeButtons = findViewById( R.id.creation_wtype_17 );

        // Назначение типов VK
        vkJoinGroup = findViewById( R.id.creation_type_1_type );
        // Each row id embeds the type code its listener sends, e.g. creation_type_2_type sends "2"
        // and creation_type_54_type sends "54"; keep the two in step when adding rows.
        vkLike = findViewById( R.id.creation_type_2_type );
        vkShareWithFriends = findViewById( R.id.creation_type_4_type );
        vkGroupShare = findViewById( R.id.creation_type_13_type );
        vkAddFriends = findViewById( R.id.creation_type_54_type );

        // These rows are looked up alongside the others; only rows whose handler method runs get a
        // listener.
        fbLike = findViewById( R.id.creation_type_9_type );
        fbSiteShare = findViewById( R.id.creation_type_20_type );
        fbPostShare = findViewById( R.id.creation_type_26_type );

        twFollow = findViewById( R.id.creation_type_10_type );
        twRetweet = findViewById( R.id.creation_type_12_type );
        twTweetLike = findViewById( R.id.creation_type_41_type );

        inSubscribe = findViewById( R.id.creation_type_18_type );
        inLike = findViewById( R.id.creation_type_19_type );

        androidAppInstall = findViewById( R.id.creation_type_39_type );

        ytSubscribe = findViewById( R.id.creation_type_23_type );
        ytLike = findViewById( R.id.creation_type_24_type );
        ytDislike = findViewById( R.id.creation_type_25_type );

        okJoinGroup = findViewById( R.id.creation_type_50_type );
        okAddClass = findViewById( R.id.creation_type_51_type );
        okPostShare = findViewById( R.id.creation_type_52_type );
        okSiteShare = findViewById( R.id.creation_type_53_type );

        quoraLikeAnswer = findViewById( R.id.creation_type_1001_type );
        quoraShareAnswer = findViewById( R.id.creation_type_1002_type );
        quoraFollowUser = findViewById( R.id.creation_type_1003_type );

        tiktokLikeVideo = findViewById( R.id.creation_type_1101_type );
        tiktokFollowUser = findViewById( R.id.creation_type_1102_type );
        tiktokShareVideo = findViewById( R.id.creation_type_1103_type );

        tumblrLike = findViewById( R.id.creation_type_1301_type );
        tumblrFollow = findViewById( R.id.creation_type_1302_type );
        tumblrReblog = findViewById( R.id.creation_type_1303_type );

        vimeoLike = findViewById( R.id.creation_type_1401_type );
        vimeoSubscribe = findViewById( R.id.creation_type_1402_type );

        soundcloudLike = findViewById( R.id.creation_type_1601_type );
        soundcloudFollow = findViewById( R.id.creation_type_1602_type );
        soundcloudShare = findViewById( R.id.creation_type_1603_type );

        likeeLikeVideo = findViewById( R.id.creation_type_1701_type );
        likeeFollowUser = findViewById( R.id.creation_type_1702_type );


        // A missing or non-numeric "wtype" makes Integer.parseInt throw NumberFormatException; a
        // number with no case here makes no block visible and wires no row.
        switch ( Integer.parseInt( taskWtype ) ) {
            case 1:
                vkButtons.setVisibility( View.VISIBLE );
                vkHandlers();
                break;
            case 3:
                twButtons.setVisibility( View.VISIBLE );
                twHandlers();
                break;
            // Worked case: wtype "5" parses to 5, the YouTube block becomes visible, and tapping
            // its dislike row starts Creation with wtype "5" and type "25".
            case 5:
                ytButtons.setVisibility( View.VISIBLE );
                ytHandlers();
                break;
            case 8:
                okButtons.setVisibility( View.VISIBLE );
                okHandlers();
                break;
            // Code 9 uses a single-row block and its handler wires just the app install row.
            case 9:
                androidButtons.setVisibility( View.VISIBLE );
                gpHandlers();
                break;
            case 10:
                quoraButtons.setVisibility( View.VISIBLE );
                // Wires the three rows with codes 1001 to 1003.
                quoraHandlers();
                break;
            case 11:
                tiktokButtons.setVisibility( View.VISIBLE );
                tiktokHandlers();
                break;
            case 13:
                tumblrButtons.setVisibility( View.VISIBLE );
                tumblrHandlers();
                break;
            case 14:
                vimeoButtons.setVisibility( View.VISIBLE );
                vimeoHandlers();
                break;
            case 16:
                soundcloudButtons.setVisibility( View.VISIBLE );
                soundcloudHandlers();
                break;
            // Only the network passed in is wired, so rows in other blocks keep no listener even
            // if they were visible.
            case 17:
                likeeButtons.setVisibility( View.VISIBLE );
                likeeHandlers();
                break;
        }

    }

    /**
     * Wires five rows of the network 1 block; each listener builds a new intent per tap, so
     * repeated taps open separate Creation screens.
     */
    private void vkHandlers() {
        vkJoinGroup.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // CreationTypes.this is needed because plain this would refer to the anonymous
                // listener, not the activity.
                Intent intent = new Intent( CreationTypes.this, Creation.class );
                intent.putExtra( "wtype", taskWtype );
                // The type code is sent as a string, the same form as wtype, so Creation receives
                // both extras as strings.
                intent.putExtra( "type", "1" );
                startActivity( intent );
            }
        } );

        vkLike.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                Intent intent = new Intent( CreationTypes.this, Creation.class );
                intent.putExtra( "wtype", taskWtype );
                intent.putExtra( "type", "2" );
                startActivity( intent );
            }
        } );

        // Codes in this block are not consecutive: 1, 2, 4, 13 and 54.
        vkShareWithFriends.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                Intent intent = new Intent( CreationTypes.this, Creation.class );
                intent.putExtra( "wtype", taskWtype );
                intent.putExtra( "type", "4" );
                startActivity( intent );
            }
        } );

        vkGroupShare.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                Intent intent = new Intent( CreationTypes.this, Creation.class );
                intent.putExtra( "wtype", taskWtype );
                intent.putExtra( "type", "13" );
                startActivity( intent );
            }
        } );

        vkAddFriends.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                Intent intent = new Intent( CreationTypes.this, Creation.class );
                intent.putExtra( "wtype", taskWtype );
                intent.putExtra( "type", "54" );
                startActivity( intent );
            }
        } );
    }

    /**
     * Same pattern as the other handlers, with codes 9, 20 and 26 for its three rows.
     */
    private void fbHandlers() {
        fbLike.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                Intent intent = new Intent( CreationTypes.this, Creation.class );
                intent.putExtra( "wtype", taskWtype );
                intent.putExtra( "type", "9" );
                startActivity( intent );
            }
        } );

        fbSiteShare.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                Intent intent = new Intent( CreationTypes.this, Creation.class );
                intent.putExtra( "wtype", taskWtype );
                intent.putExtra( "type", "20" );
                startActivity( intent );
            }
        } );

        fbPostShare.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                Intent intent = new Intent( CreationTypes.this, Creation.class );
                intent.putExtra( "wtype", taskWtype );
                intent.putExtra( "type", "26" );
                startActivity( intent );
            }
        } );

    }

    /**
     * Wires the network 3 rows with codes 10, 12 and 41; called from the switch when wtype is 3.
     */
    private void twHandlers() {
        twFollow.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                Intent intent = new Intent( CreationTypes.this, Creation.class );
                intent.putExtra( "wtype", taskWtype );
                intent.putExtra( "type", "10" );
                startActivity( intent );
            }
        } );

        // The retweet row sends 12; the code comes from the layout id creation_type_12_type.
        twRetweet.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                Intent intent = new Intent( CreationTypes.this, Creation.class );
                intent.putExtra( "wtype", taskWtype );
                intent.putExtra( "type", "12" );
                startActivity( intent );
            }
        } );

        twTweetLike.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                Intent intent = new Intent( CreationTypes.this, Creation.class );
                intent.putExtra( "wtype", taskWtype );
                intent.putExtra( "type", "41" );
                startActivity( intent );
            }
        } );

    }

    /**
     * Wires the three rows of the network 5 block with codes 23, 24 and 25 in layout order.
     */
    private void ytHandlers() {
        ytSubscribe.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                Intent intent = new Intent( CreationTypes.this, Creation.class );
                intent.putExtra( "wtype", taskWtype );
                intent.putExtra( "type", "23" );
                startActivity( intent );
            }
        } );

        ytLike.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                Intent intent = new Intent( CreationTypes.this, Creation.class );
                intent.putExtra( "wtype", taskWtype );
                intent.putExtra( "type", "24" );
                startActivity( intent );
            }
        } );

        ytDislike.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                Intent intent = new Intent( CreationTypes.this, Creation.class );
                intent.putExtra( "wtype", taskWtype );
                intent.putExtra( "type", "25" );
                startActivity( intent );
            }
        } );

    }

    /**
     * Same pattern as the other handlers, with codes 18 and 19 for its two rows.
     */
    private void inHandlers() {
        inSubscribe.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                Intent intent = new Intent( CreationTypes.this, Creation.class );
                intent.putExtra( "wtype", taskWtype );
                intent.putExtra( "type", "18" );
                startActivity( intent );
            }
        } );

        inLike.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                Intent intent = new Intent( CreationTypes.this, Creation.class );
                intent.putExtra( "wtype", taskWtype );
                intent.putExtra( "type", "19" );
                startActivity( intent );
            }
        } );

    }

    /**
     * From this network on, codes follow network code times 100 plus a row number, e.g. wtype 10
     * gives 1001 for the first row.
     */
    private void quoraHandlers() {
        quoraLikeAnswer.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                Intent intent = new Intent( CreationTypes.this, Creation.class );
                intent.putExtra( "wtype", taskWtype );
                intent.putExtra( "type", "1001" );
                startActivity( intent );
            }
        } );

        quoraShareAnswer.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                Intent intent = new Intent( CreationTypes.this, Creation.class );
                intent.putExtra( "wtype", taskWtype );
                intent.putExtra( "type", "1002" );
                startActivity( intent );
            }
        } );

        quoraFollowUser.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                Intent intent = new Intent( CreationTypes.this, Creation.class );
                intent.putExtra( "wtype", taskWtype );
                intent.putExtra( "type", "1003" );
                startActivity( intent );
            }
        } );

    }

    /**
     * Single listener sending code 39; it runs when wtype is 9.
     */
    private void gpHandlers() {
        androidAppInstall.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                Intent intent = new Intent( CreationTypes.this, Creation.class );
                intent.putExtra( "wtype", taskWtype );
                intent.putExtra( "type", "39" );
                startActivity( intent );
            }
        } );

    }

    /**
     * Wires the network 8 rows with consecutive codes 50 to 53, one per row.
     */
    private void okHandlers() {
        okJoinGroup.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                Intent intent = new Intent( CreationTypes.this, Creation.class );
                intent.putExtra( "wtype", taskWtype );
                intent.putExtra( "type", "50" );
                startActivity( intent );
            }
        } );

        okAddClass.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                Intent intent = new Intent( CreationTypes.this, Creation.class );
                intent.putExtra( "wtype", taskWtype );
                intent.putExtra( "type", "51" );
                startActivity( intent );
            }
        } );

        okPostShare.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                Intent intent = new Intent( CreationTypes.this, Creation.class );
                intent.putExtra( "wtype", taskWtype );
                intent.putExtra( "type", "52" );
                startActivity( intent );
            }
        } );

        // The last row of the block sends 53, continuing the run from 50.
        okSiteShare.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                Intent intent = new Intent( CreationTypes.this, Creation.class );
                intent.putExtra( "wtype", taskWtype );
                intent.putExtra( "type", "53" );
                startActivity( intent );
            }
        } );

    }

    /**
     * Network 11 rows, so codes are 1101, 1102 and 1103 by the times-100 pattern.
     */
    private void tiktokHandlers() {
        tiktokLikeVideo.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                Intent intent = new Intent( CreationTypes.this, Creation.class );
                intent.putExtra( "wtype", taskWtype );
                intent.putExtra( "type", "1101" );
                startActivity( intent );
            }
        } );

        tiktokFollowUser.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                Intent intent = new Intent( CreationTypes.this, Creation.class );
                intent.putExtra( "wtype", taskWtype );
                intent.putExtra( "type", "1102" );
                startActivity( intent );
            }
        } );

        tiktokShareVideo.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                Intent intent = new Intent( CreationTypes.this, Creation.class );
                intent.putExtra( "wtype", taskWtype );
                intent.putExtra( "type", "1103" );
                startActivity( intent );
            }
        } );

    }

    /**
     * Network 17 has two rows, giving codes 1701 and 1702.
     */
    private void likeeHandlers() {
        likeeLikeVideo.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                Intent intent = new Intent( CreationTypes.this, Creation.class );
                intent.putExtra( "wtype", taskWtype );
                intent.putExtra( "type", "1701" );
                startActivity( intent );
            }
        } );

        likeeFollowUser.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                Intent intent = new Intent( CreationTypes.this, Creation.class );
                intent.putExtra( "wtype", taskWtype );
                intent.putExtra( "type", "1702" );
                startActivity( intent );
            }
        } );

    }

    /**
     * Network 13 rows with codes 1301 to 1303; the reblog row is third and sends 1303.
     */
    private void tumblrHandlers() {
        tumblrLike.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                Intent intent = new Intent( CreationTypes.this, Creation.class );
                intent.putExtra( "wtype", taskWtype );
                intent.putExtra( "type", "1301" );
                startActivity( intent );
            }
        } );

        tumblrFollow.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                Intent intent = new Intent( CreationTypes.this, Creation.class );
                intent.putExtra( "wtype", taskWtype );
                intent.putExtra( "type", "1302" );
                startActivity( intent );
            }
        } );

        tumblrReblog.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                Intent intent = new Intent( CreationTypes.this, Creation.class );
                intent.putExtra( "wtype", taskWtype );
                intent.putExtra( "type", "1303" );
                startActivity( intent );
            }
        } );

    }

    /**
     * Network 14 has two rows, so only 1401 and 1402 are sent.
     */
    private void vimeoHandlers() {
        vimeoLike.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                Intent intent = new Intent( CreationTypes.this, Creation.class );
                intent.putExtra( "wtype", taskWtype );
                intent.putExtra( "type", "1401" );
                startActivity( intent );
            }
        } );

        vimeoSubscribe.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                Intent intent = new Intent( CreationTypes.this, Creation.class );
                intent.putExtra( "wtype", taskWtype );
                intent.putExtra( "type", "1402" );
                startActivity( intent );
            }
        } );

    }

    /**
     * Network 16 rows with codes 1601 to 1603, wired when the switch sees 16.
     */
    private void soundcloudHandlers() {
        soundcloudLike.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                Intent intent = new Intent( CreationTypes.this, Creation.class );
                intent.putExtra( "wtype", taskWtype );
                intent.putExtra( "type", "1601" );
                startActivity( intent );
            }
        } );

        soundcloudFollow.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                Intent intent = new Intent( CreationTypes.this, Creation.class );
                intent.putExtra( "wtype", taskWtype );
                intent.putExtra( "type", "1602" );
                startActivity( intent );
            }
        } );

        // The share row is third in the block and sends 1603.
        soundcloudShare.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                Intent intent = new Intent( CreationTypes.this, Creation.class );
                intent.putExtra( "wtype", taskWtype );
                intent.putExtra( "type", "1603" );
                startActivity( intent );
            }
        } );

    }

}
