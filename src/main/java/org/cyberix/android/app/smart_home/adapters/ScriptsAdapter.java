/*
 * Lists scripts as rows with a title and a run button, backed by mScriptSummaries. Tapping the row
 * or its title hands the bound Script to IScriptListener.onScriptEdit. Tapping run on an enabled
 * script calls onScriptRun and gives the button a warning tint, unclickable, for 1.5 seconds. The
 * list is replaced with setItems, appended to with addItem, and changed by id with editItem and
 * removeItem, each redrawing all rows.
 */
package org.cyberix.android.app.smart_home.adapters;

import android.content.res.ColorStateList;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.cyberix.android.app.smart_home.R;
import org.cyberix.android.iotapi.entity.script.Script;

/**
 * Скрипт адаптер для списка сценариев
 */
public class ScriptsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<Script> mScriptSummaries;
    private static final String TAG = "ScriptsConditionsAdapter";

    private IScriptListener iScriptListener;

    public ScriptsAdapter(IScriptListener iScriptListener) {
        mScriptSummaries = new ArrayList<>();
        this.iScriptListener = iScriptListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.layout_script, viewGroup, false);
        return new ScriptViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int i) {
        ((ScriptViewHolder) viewHolder).setupView(mScriptSummaries.get(i));
    }

    public void setItems(List<Script> scriptSummaries) {
        Log.i(TAG, "setItems  scriptConditions " + scriptSummaries.size());
        // Copies into a new list, so the adapter never shares the caller's list.
        mScriptSummaries = new ArrayList<>(scriptSummaries);
        notifyDataSetChanged();
    }

    public void editItem(Script script) {
        // Replaces every entry whose id equals the script's id; with no match the list stays
        // unchanged and no refresh is triggered.
        for (int i = 0; i < mScriptSummaries.size(); i++) {
            if (script.id.equals(mScriptSummaries.get(i).id)) {
                mScriptSummaries.set(i, script);
                notifyDataSetChanged();
            }
        }
    }

    public void addItem(Script script) {
        mScriptSummaries.add(script);
        notifyDataSetChanged();
    }

    public void removeItem(Script script) {
        // Removes through the iterator, which allows deleting during the loop; every entry with a
        // matching id is removed, with a full refresh after each removal.
        Iterator<Script> iterator = mScriptSummaries.iterator();
        while (iterator.hasNext()) {
            Script scriptSummary = iterator.next();
            if (script.id.equals(scriptSummary.id)) {
                iterator.remove();
                notifyDataSetChanged();
            }
        }
    }

    class ScriptViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final View mView;
        final TextView scriptTitle;
        final ImageView scriptRun;
        /**
         * Script bound by the latest setupView; both click handlers read it.
         */
        Script mScript;

        ScriptViewHolder(View view) {
            super(view);
            mView = view;
            scriptTitle = view.findViewById(R.id.script_title);
            mView.setOnClickListener(this);
            scriptTitle.setOnClickListener(this);
            scriptRun = view.findViewById(R.id.run_script);
            scriptRun.setOnClickListener(v -> {
                // A disabled script only shows a toast and is never run.
                if (!mScript.enabled) {
                    Toast.makeText(mView.getContext(), R.string.script_disabled, Toast.LENGTH_SHORT).show();
                    return;
                }

                ImageViewCompat
                        .setImageTintList(scriptRun, ColorStateList.valueOf(
                                ContextCompat.getColor(
                                        mView.getContext(), R.color.colorWarning)));
                // Blocks repeat taps until the delayed task below restores the click and the
                // enabled or disabled tint after 1500 ms.
                scriptRun.setClickable(false);
                // Handler() binds to the calling thread's Looper, here the main thread that
                // delivered the click.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        ImageViewCompat.setImageTintList(scriptRun, ColorStateList.valueOf(ContextCompat.getColor(mView.getContext(),
                                mScript.enabled ? R.color.colorPrimary : R.color.colorTextGrayHint)));
                        scriptRun.setClickable(true);
                    }

                }, 1500);

                // Runs right away, not after the delay; the delay only governs how the button
                // looks.
                iScriptListener.onScriptRun(mScript);
            });
        }

        @Override
        public String toString() {
            return super.toString();
        }

        @Override
        public void onClick(View v) {
            Log.i(TAG, "Edit script");
            iScriptListener.onScriptEdit(mScript);
        }

        void setupView(Script scriptSummary) {
            mScript = scriptSummary;
            scriptTitle.setText(mScript.title);
            // Primary tint for enabled scripts and grey hint tint for disabled ones; the run
            // lambda applies the same rule after its delay.
            ImageViewCompat
                    .setImageTintList(scriptRun, ColorStateList.valueOf(ContextCompat.getColor(mView.getContext(),
                            scriptSummary.enabled ? R.color.colorPrimary : R.color.colorTextGrayHint)));
        }
    }

    @Override
    public int getItemCount() {
        return mScriptSummaries.size();
    }

    /**
     * Слушатель редактирования и запуска сценариев
     */
    public interface IScriptListener {
        /**
         * Called for taps on the row or its title, with the script bound to that row.
         */
        void onScriptEdit(Script script);

        /**
         * Called only for enabled scripts, from the run button.
         */
        void onScriptRun(Script script);
    }
}
