/*
 * Holds the state that every game shares: the container, its layout, the paused and game-over
 * flags and a result listener. reFillIn resets the flags, inflates the layout again and lets the
 * subclass fill it through fillIn. A subclass ends a round with onSuccess or onFail, which notify
 * the listener.
 */
package com.taltarix.wenjin.game;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class Game {

	public static boolean debug = false;
	private ViewGroup container;
	private int layout;
	private boolean gameOvered;
	private boolean paused;

	private OnGameOverListener listener;
	private int gameType;

	public Game(ViewGroup container, int layout) {
		this.container = container;
		this.layout = layout;
	}

	/**
	 * Starts or restarts a round: the container is emptied before inflating the layout, so views
	 * from the previous round are not kept, and fillIn runs only after the layout exists.
	 */
	public void reFillIn() {
		gameOvered = false;
		paused = false;
		container.removeAllViews();
		LayoutInflater.from(container.getContext()).inflate(layout, container);
		fillIn(container);
	}

	protected void onPause() {
	}

	/**
	 * Calls onPause at most once; only reFillIn clears the paused flag.
	 */
	protected void pause() {
		if (!paused) {
			paused = true;
			onPause();
		}
	}

	/**
	 * False after a pause or after either outcome, until the next reFillIn.
	 */
	public boolean isPlaying() {
		return !paused && !gameOvered;
	}

	protected boolean shouldCountTime() {
		return false;
	}

	protected boolean isGameOvered() {
		return gameOvered;
	}

	public void setOnGameOverListener(OnGameOverListener listener) {
		this.listener = listener;
	}

	public interface OnGameOverListener {
		void onGameOver(boolean success);
	}

	/** 成功时调用 */
	protected void onSuccess() {
		gameOvered = true;
		if (listener != null) {
			listener.onGameOver(true);
		}
	}
	
	public int getGameType() {
		return gameType;
	}
	
	public void setGameType(int gameType) {
		this.gameType = gameType;
	}

	/** 失败时调用 */
	protected void onFail() {
		gameOvered = true;
		if (listener != null) {
			listener.onGameOver(false);
		}
	}

	/**
	 * Called by reFillIn after the layout has been inflated into the container.
	 */
	protected abstract void fillIn(ViewGroup container);

	protected View id(int id) {
		return container.findViewById(id);
	}

	protected Context context() {
		return container.getContext();
	}

	protected LayoutInflater inflater() {
		return LayoutInflater.from(context());
	}

	protected abstract void showAnswer();
}
