/*
 * Shared constants and callbacks for the puzzle game: four arrow directions, a delay value and a
 * shake cap, two state numberings, and three listener interfaces that report game-state changes,
 * start and advance piece moves, and signal the end of a piece's action.
 */
package com.en.oniontech.CDGAutoGuide.module.game;

public interface GameContext {
	int ARROW_LEFT = 0;
	int ARROW_RIGHT = 1;
	int ARROW_UP = 2;
	int ARROW_DOWN = 3;
	
	int GAME_SLEEP = 50;
	int SHAKE_MAX = 5;
	
	/**
	 * The MODE_ and GAME_STATE_ series each count up by one from 0, so inserting a value renumbers
	 * every later one in that series.
	 */
	int MODE_READY = 0;
	int MODE_SHAKE = MODE_READY + 1;
	int MODE_WAIT = MODE_SHAKE + 1;
	int MODE_ACTION = MODE_WAIT + 1;
	int MODE_END = MODE_ACTION + 1;
	
	public interface GameStateActionListener {
		int GAME_SHAKE = 0;
		int GAME_START = GAME_SHAKE + 1;
		int GAME_MOVE = GAME_START + 1;
		int GAME_END = GAME_MOVE + 1;
		public void actionPerformed(int nGameState);
	}
	
	public interface MoveActionListener {
		public void setActionStart(int nDir);
		public void updateAction();
	}
	
	public interface PieceActionListener {
		public void setActionEnd(int nIndex);
	}
	
	int GAME_STATE_READY = 0;
	int GAME_STATE_SHAKE = GAME_STATE_READY + 1;
	int GAME_STATE_WAIT = GAME_STATE_SHAKE + 1;
	int GAME_STATE_CHANGE = GAME_STATE_WAIT + 1;
	int GAME_STATE_END = GAME_STATE_CHANGE + 1;
}
