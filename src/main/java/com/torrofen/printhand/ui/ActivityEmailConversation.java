/*
 * Hosts one email conversation. A gmail type extra shows FragmentGmailConversation and any other
 * type shows FragmentEmailConversation, each built from the title, from and date extras and then
 * given all intent extras as arguments.
 */
package com.torrofen.printhand.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import res.IdRes;
import res.LayoutIds;

import util.MenuConstants;

public class ActivityEmailConversation extends ActivityWithProgress {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.activityEmailConversation);

        String type = "emails";
        // The fragment is made only on first creation, since after recreation the fragment manager
        // restores it; in that case type keeps its emails default for the title lookup.
        if (savedInstanceState == null) {
            Intent intent = getIntent();

            Fragment fragment;
            type = intent.getStringExtra("type");
            if ("gmail".equals(type)) {
                fragment = FragmentGmailConversation.newInstance(intent.getStringExtra("title"), intent .getStringExtra("from"), intent.getStringExtra("date"));
            }else {
                fragment = FragmentEmailConversation.newInstance(intent.getStringExtra("title"), intent .getStringExtra("from"), intent.getStringExtra("date"));
            }

            fragment.setArguments(getIntent().getExtras());

            getSupportFragmentManager()
                    .beginTransaction()
                    .add(IdRes.conversationContainer, fragment)
                    .commit();
        }

        getSupportActionBar().setTitle(getResources().getString(MenuConstants.titles.get(type)));
    }

}
