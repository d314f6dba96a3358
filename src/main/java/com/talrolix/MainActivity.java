/*
 * Start screen: it starts the data sync through Utils.loadData, then fills two lists from the
 * local database. Content rows come from getData(0) through CEAdapter, and vote rows from
 * getData(1) through VoteAdapter, each with its own row layout.
 */
package com.talrolix;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import com.talrolix.Adapters.CEAdapter;
import com.talrolix.Adapters.VoteAdapter;
import com.talrolix.classes.Utils;
import com.talrolix.databases.TalroLixDatabase;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Utils.loadData(this);

        TalroLixDatabase database = new TalroLixDatabase(this);
        ListView contentList = findViewById(R.id.contentList);
        // The argument picks the table type: MainActivityTest stores a tableType 0 item, which
        // shows here, and a tableType 1 item, which shows in the vote list.
        contentList.setAdapter(new CEAdapter(this, R.layout.content_item, database.getData(0)));
        ListView voteList = findViewById(R.id.voteList);
        voteList.setAdapter(new VoteAdapter(this, R.layout.vote_item, database.getData(1)));
    }
}
