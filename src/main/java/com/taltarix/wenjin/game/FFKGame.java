/*
 * Runs a pairing puzzle in which eight poem halves are shuffled onto a grid under covers, and the
 * player uncovers two at a time to find halves that belong to the same group. fillIn builds the
 * ordered list that GridAdapter renders. Taps are recorded in the shared lists clickedPositionList
 * and clickedView and judged once two cards are open. A match greys the pair and records its
 * group; four matched groups end the game through onSuccess. A miss turns the pair red and covers
 * it again one second later. showAnswer switches the adapter to reveal every card, coloured by its
 * group.
 */
package com.taltarix.wenjin.game;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.taltarix.wenjin.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FFKGame extends Game implements GameActivity.OnOverListener {

    public FFKGame(ViewGroup container) {
        super(container, R.layout.activity_ffk_game_grid);
        // Tags this game with type 1, which callers read back through getGameType.
        setGameType(1);
    }

    public void setTypeFace(Typeface typeface) {
        this.typeFace = typeface;
    }

    /**
     * Applied to every card's text when getView builds it.
     */
    private Typeface typeFace;
    /**
     * Ten entries whose index equals the grid position: a placeholder at 0 and 5, the four
     * shuffled first halves at 1 to 4 and the four shuffled second halves at 6 to 9.
     */
    private List<GroupPoem> allPoem;
    /**
     * Positions uncovered but not yet judged; a pair is removed as soon as it has been judged.
     */
    private List<Integer> clickedPositionList;
    /**
     * Group numbers already matched; a size of four means the puzzle is solved.
     */
    private List<Integer> successGroup;
    private List<View> clickedView;
    /**
     * Set by showAnswer so that getView reveals every card and attaches no touch handling.
     */
    private boolean isAnswer = false;
    private Handler handler = new Handler();
    /**
     * Indices 0 to 3 colour the groups in answer mode, index 3 also marks a wrong pair, and index
     * 4 marks a matched pair.
     */
    private int colors[] = {Color.BLACK, Color.BLUE, Color.MAGENTA, Color.RED, Color.GRAY};
    private GridView grid;
    private GridAdapter adapter;
    /**
     * Text view of the first card of the current pair; handlerAnswer colours it together with the
     * second card.
     */
    private TextView lastView;

    @Override
    protected void fillIn(ViewGroup container) {
        isAnswer = false;
        count = 0;
        lastPosition = -1;
        // Entries i and i + 4 are given the same group i, so each group is made of one first half
        // and one second half.
        String[] poem = PoemFactory.getInstance(context()).getConnectLines(true);
        successGroup = new ArrayList<Integer>();

        List<GroupPoem> upPoemList = new ArrayList<GroupPoem>();
        List<GroupPoem> downPoemList = new ArrayList<GroupPoem>();

        for (int i = 0; i < 4; i++) {
            upPoemList.add(new GroupPoem(i, poem[i]));
            downPoemList.add(new GroupPoem(i, poem[i + 4]));
        }
        // 随机打乱
        Collections.shuffle(upPoemList);
        Collections.shuffle(upPoemList);

        Collections.shuffle(downPoemList);
        Collections.shuffle(downPoemList);

        clickedPositionList = new ArrayList<Integer>();
        clickedView = new ArrayList<View>();
        allPoem = new ArrayList<FFKGame.GroupPoem>();

        // The same placeholder, with group -1, fills both empty slots; getView hides positions 0
        // and 5, so it can never be tapped.
        GroupPoem empty = new GroupPoem(-1, "");
        allPoem.add(empty);
        allPoem.addAll(upPoemList);
        allPoem.add(empty);
        allPoem.addAll(downPoemList);
        grid = (GridView) container.findViewById(R.id.gv);

        adapter = new GridAdapter();
        // 拦截滑动，禁止网格滚动
        grid.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consuming only ACTION_MOVE stops the grid from scrolling while taps still reach
                // the cells.
                return MotionEvent.ACTION_MOVE == event.getAction();
            }
        });
        grid.setAdapter(adapter);

    }

    /**
     * Pairs a poem half with the group number that decides whether two tapped cards match.
     */
    class GroupPoem {

        private int group;
        private String poemText;

        public GroupPoem() {
        }

        public GroupPoem(int group, String poemText) {
            this.group = group;
            this.poemText = poemText;
        }

        public int getGroup() {
            return group;
        }

        public void setGroup(int group) {
            this.group = group;
        }

        public String getPoemText() {
            return poemText;
        }

        public void setPoemText(String poemText) {
            this.poemText = poemText;
        }

        @Override
        public String toString() {
            return " [group=" + group + ", poemText=" + poemText + "]";
        }
    }

    /**
     * Builds a new cell on every call and ignores convertView, so each notifyDataSetChanged
     * redraws every cell from the current lists and flags.
     */
    class GridAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return allPoem == null ? 0 : allPoem.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final View view = View.inflate(context(), R.layout.ffk_game_item, null);
            final TextView tv_text = (TextView) view.findViewById(R.id.tv);
            final TextView tv_bg = (TextView) view.findViewById(R.id.btn);
            final GroupPoem item = allPoem.get(position);
            // A matched group leaves a blank space, because the cell is INVISIBLE rather than GONE
            // and so keeps its slot.
            boolean hasContains = successGroup.contains(item.group);
            Log.e("das", "item.group" + item.group);
            if (position == 0 || position == 5) {
                tv_text.setVisibility(View.GONE);
                tv_bg.setVisibility(View.GONE);
            } else {
                if (hasContains) {
                    tv_text.setVisibility(View.INVISIBLE);
                    tv_bg.setVisibility(View.INVISIBLE);
                } else {
                    // A card that is open and waiting for its partner stays uncovered across a
                    // refresh, and lastView is pointed at the new view so that judging colours the
                    // card that is on screen.
                    if (clickedPositionList.contains(position)) {
                        tv_text.setVisibility(View.VISIBLE);
                        tv_bg.setVisibility(View.GONE);
                        lastView = tv_text;
                    } else {
                        tv_bg.setVisibility(View.VISIBLE);
                        tv_text.setVisibility(View.VISIBLE);
                    }

                    tv_text.setText(item.getPoemText());
                    tv_text.setTypeface(typeFace);

                    if (isAnswer) {
                        tv_bg.setVisibility(View.GONE);
                        tv_text.setTextColor(colors[item.getGroup()]);
                        clickedPositionList.clear();
                        clickedView.clear();
                    } else {
                        // Consumes every event on the cell, but only ACTION_DOWN does anything:
                        // the cover plays scale_in, and the tap is recorded when the animation
                        // ends.
                        view.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                switch (event.getAction()) {
                                    case MotionEvent.ACTION_DOWN:
                                        Animation anim = AnimationUtils.loadAnimation(context(), R.anim.scale_in);
                                        anim.setAnimationListener(new Animation.AnimationListener() {

                                            @Override
                                            public void onAnimationStart(
                                                    Animation animation) {
                                            }

                                            @Override
                                            public void onAnimationRepeat(
                                                    Animation animation) {

                                            }

                                            @Override
                                            public void onAnimationEnd(Animation animation) {
                                                // count is the number of reveals in the current
                                                // pair. For example, the first tap takes count to 1
                                                // and remembers the position; the second takes it to
                                                // 2, resets the counters, locks both cells and
                                                // judges the pair.
                                                count++;
                                                tv_bg.setVisibility(View.GONE);
                                                clickedView.add(view);
                                                clickedPositionList.add(position);
                                                if (count == 1) {
                                                    lastPosition = position;
                                                    lastView = tv_text;
                                                } else if (count == 2) {
                                                    count = 0;
                                                    lastPosition = -1;
                                                    for (View view : clickedView) {
                                                        view.setEnabled(false);
                                                    }
                                                    handlerAnswer();
                                                }
                                            }
                                        });
                                        // Tapping the card that is already open starts no
                                        // animation, so it cannot count as its own partner.
                                        if (lastPosition != position) {
                                            tv_bg.startAnimation(anim);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                return true;
                            }

                            // Judges the first two recorded positions by comparing their groups.
                            // Because each group holds exactly one first half and one second half,
                            // a match means the two halves belong together.
                            private synchronized void handlerAnswer() {
                                //判断答案是否正确
                                Integer gp1 = clickedPositionList.get(0);
                                Integer gp2 = clickedPositionList.get(1);
                                GroupPoem groupPoem1 = allPoem.get(gp1);
                                GroupPoem groupPoem2 = allPoem.get(gp2);
                                boolean isOK = groupPoem1.group == groupPoem2.group;
                                // Removing the judged pair means the next refresh draws covers
                                // over those positions again unless their group was matched.
                                clickedPositionList.remove(0);
                                clickedPositionList.remove(0);
                                if (isOK) {
                                    lastView.setTextColor(colors[4]);
                                    tv_text.setTextColor(colors[4]);
                                    // item is the card tapped second; on a match its group equals
                                    // that of the first card.
                                    successGroup.add(item.group);
                                    // Once the fourth group is matched, the lists are cleared and
                                    // the game ends at once, with no delayed refresh.
                                    if (successGroup != null && successGroup.size() == 4) {
                                        clickedPositionList.clear();
                                        clickedView.clear();
                                        onSuccess();
                                        return;
                                    } else {
                                        // Two seconds later, the refresh hides the matched pair,
                                        // because its group is now in successGroup.
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                adapter.notifyDataSetChanged();
                                            }
                                        }, 2000);
                                    }
                                } else {
                                    lastView.setTextColor(colors[3]);
                                    tv_text.setTextColor(colors[3]);
                                    // One second later, the cells are enabled again and the
                                    // refresh covers the red pair once more.
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            for (View view : clickedView) {
                                                view.setEnabled(true);
                                            }
                                            adapter.notifyDataSetChanged();
                                        }
                                    }, 1000);
                                }
                                // Removes the two judged views from the front of the list.
                                clickedView.remove(0);
                                clickedView.remove(0);
                            }
                        });
                    }
                }
            }
            return view;
        }
    }

    /**
     * Position of the single open card, or -1 when no card is waiting for a partner.
     */
    private int lastPosition = -1;
    private int count = 0;

    @Override
    public void onOver() {
        onSuccess();
    }

    @Override
    protected void showAnswer() {
        isAnswer = true;
        // Clearing the matched groups makes every card visible again, and isAnswer makes getView
        // colour each one by its group and uncover it.
        successGroup.clear();
        clickedPositionList.clear();
        clickedView.clear();
        adapter.notifyDataSetChanged();
    }

    @Override
    protected boolean shouldCountTime() {
        // Asks the framework to keep time while this game is played.
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
