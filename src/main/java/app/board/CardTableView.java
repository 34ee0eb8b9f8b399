/*
 * Draws and drives the card table of a patience game whose piles 0 to 9 are columns, 10 to 17 a
 * second group, and 18 the pile that isTouchOnStock tests. Each update picks the layout mode
 * giving the largest cards, turns touches into drags, taps and button presses on the game, ticks
 * the game and rebuilds the sprite table cardPositions from the board's piles, animating each card
 * from where it is toward its computed target. onDraw reuses that table and draws moving or
 * dragged cards, and the cards above them, in a second layer on top. Every position comes from
 * computePileX and computePileY, which depend on layoutMode, handedness, game state and the
 * banner, so layoutMode is refreshed before they are used.
 */
package app.board;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.view.Gravity;

import app.cards.CardPile;
import app.cards.Move;
import app.cards.Solitaire;
import app.cards.TileBoard;
import app.screens.BaseScreen;
import app.ui.UiAction;

import com.karmangames.spider.MainActivity;
import com.karmangames.spider.R;
import com.karmangames.spider.utils.GameCanvas;
import com.karmangames.spider.utils.TextUtil;

import java.util.Arrays;

/**
 * Sprite order in cardPositions follows the pile walk in layoutCards: pile 18, then 10 to 17, then
 * 9 down to 0, each from its bottom card up; locateCardInPile and updateLockedCards rely on that
 * same walk to map a sprite index back to a pile.
 */
public class CardTableView extends BaseScreen {

	/**
	 * Distance a touch has to move before cards start being dragged.
	 */
	private int dragThreshold;

	/**
	 * Pile of the card touched at touch-down, 18 when the stock area is hit, and -1 together with
	 * dragSourceSlot after resetDrag.
	 */
	private int dragSourceIndex;

	/**
	 * Slot in that pile from which cards move; every card at or above it follows the finger while
	 * dragging.
	 */
	private int dragSourceSlot;

	/**
	 * Touch-down point; layoutCards offsets dragged sprites by the current point minus this one.
	 */
	private int dragStartX;

	private int dragStartY;

	/**
	 * Latest finger position, updated on touch-down and on move only.
	 */
	private int dragCurrentX;

	private int dragCurrentY;

	/**
	 * Becomes true only once the finger has moved past dragThreshold from a valid source; until
	 * then a release counts as a tap.
	 */
	private boolean dragging;

	/**
	 * Time of the last hint sound, so it plays at most once every 50 ms.
	 */
	private long lastSoundTime;

	/**
	 * Margin around the board elements.
	 */
	private int cardMargin;

	/**
	 * Horizontal padding of the status boxes.
	 */
	private int paddingLeft;

	/**
	 * Bottom padding of the status boxes.
	 */
	private int paddingBottom;

	/**
	 * Nine-patch drawn behind the status labels; its padding supplies paddingLeft and
	 * paddingBottom in onInit.
	 */
	private NinePatchDrawable boxBackground;

	/**
	 * Timer text as last drawn; update requests a redraw when the board's time text no longer
	 * matches it.
	 */
	private String lastStatusText;

	/**
	 * Set by requestRelayout; the next layoutCards skips the hint placement and runs one huge
	 * animation step so cards jump to their targets.
	 */
	private boolean relayoutPending;

	/**
	 * Frames left in which cards are drawn face down after the opening hint animation; counted
	 * down in onDraw.
	 */
	private int hintCountdown;

	/**
	 * Number of taps that played from a column; the drag tutorial dialog is sent only while it is
	 * below 2.
	 */
	private int tapCount;

	// 0, 1 or 2; layout 2 puts the buttons in a column at the side
	private int layoutMode;

	// Range of sprite indices that follow the dragging finger
	private int firstDraggedSprite;
	/**
	 * Both are -1 when nothing is dragged; layoutCards resets them each pass and widens the range
	 * over the dragged sprites, and drawCardsLayer draws that range in the top layer.
	 */
	private int lastDraggedSprite;

	// Card data fields
	private final int CARD = 0;
	private final int X = 1;
	private final int Y = 2;
	private final int ROTATION = 3;
	private final int X_TO = 4;
	private final int Y_TO = 5;
	private final int ROTATION_TO = 6;
	/**
	 * X_FROM and Y_FROM hold where the current animation started; animateCards interpolates along
	 * the line from there to X_TO, Y_TO.
	 */
	private final int X_FROM = 7;
	private final int Y_FROM = 8;
	/**
	 * ACTIVE and SELECTED hold 0 or 1; ACTIVE is passed to drawCardSprite for dimming, and
	 * selected sprites are drawn again above the hint highlight.
	 */
	private final int ACTIVE = 9;
	private final int SELECTED = 10;
	/**
	 * Milliseconds a sprite waits before moving; animateCards subtracts delta each tick and
	 * getDealDelay staggers the deal with it.
	 */
	private final int DELAY = 11;
	/**
	 * Nonzero for cards hidden under others; drawCardsLayer skips them unless they are active or
	 * locked.
	 */
	private final int COVERED = 12;

	/**
	 * Set from the activity in onInit; update holds its monitor while ticking and laying out
	 * cards.
	 */
	public GameSession game;

	/**
	 * When set, the next layoutCards drops every sprite so all cards are rebuilt at their targets
	 * with no animation; onResize sets it.
	 */
	public boolean resetLayout;

	/**
	 * One row per sprite, indexed by the constants above, in drawing order; null until the first
	 * layoutCards.
	 */
	private int[][] cardPositions;

	/**
	 * Parallel to cardPositions by sprite index, refilled by updateLockedCards before each draw.
	 */
	private boolean[] cardLocked;

	// Receives pile index and slot of a touched card
	private final int[] pileLookup = new int[2];

	// Flags for the tutorial dialogs shown during the first game.
	private boolean dragHintPending = false;
	private boolean emptyPileHintPending = false;

	/**
	 * True once no ad was shown at init or a resize; the empty-pile tutorial dialog is skipped
	 * when it is true.
	 */
	private boolean helpShown = false;

	/**
	 * Whether the keep-screen-on flag still has to be set.
	 */
	private boolean screenOnFlagPending = true;

	/**
	 * Cleared once the cards stop moving during play.
	 */
	public boolean animating = true;

	private int getUsableHeight() {
		// Two margins come off when isWideLayout holds, one otherwise; the result is the y of the
		// replay undo button.
		return isWideLayout() ? getAvailableHeight() - getMargin() * 2 : getAvailableHeight() - getMargin();
	}

	private int getUndoButtonX() {
		return getButtonX(3);
	}

	private int getUndoButtonY() {
		return getButtonY(3);
	}

	/**
	 * Updates the sprite for card or creates it, then moves it to position order in the table. A
	 * known card keeps its current place and rotation, and only a changed target restarts its
	 * animation from there; a positive delay replaces the old one. An unknown card is inserted at
	 * order, clamped to 0 through the table length, with start equal to target.
	 */
	private void updateCardSprite(int order, int card, int x, int y, int rotation, int xTo, int yTo, int rotationTo, boolean active, boolean selected,
								  int delay, boolean covered) {
		int[] newCardData = {card, x, y, rotation, xTo, yTo, rotationTo, x, y, active ? 1 : 0, selected ? 1 : 0, delay, covered ? 1 : 0};
		int step = 1;

		if (cardPositions != null) {
			int i = 0;
			// Linear search by card value, so each value is matched by its first row only.
			while (i < cardPositions.length && cardPositions[i][CARD] != card) {
				i++;
			}
			if (i < cardPositions.length) { // card already known
				int[] cardData = cardPositions[i];
				// Same target: only the active and covered flags change, and a change of active
				// forces a redraw since the card may be dimmed differently.
				if (cardData[X_TO] == xTo && cardData[Y_TO] == yTo && cardData[ROTATION_TO] == rotationTo) {
					if (cardData[ACTIVE] != newCardData[ACTIVE]) {
						needsRedraw = true;
					}
					cardData[ACTIVE] = newCardData[ACTIVE];
					cardData[COVERED] = newCardData[COVERED];
				} else {
					// new target: the animation starts at the current position
					System.arraycopy(newCardData, X_TO, cardData, X_TO, 4);
					// The copy above also wrote X_FROM from x; these lines replace the start with
					// the sprite's current position so the card does not jump.
					cardData[X_FROM] = cardData[X];
					cardData[Y_FROM] = cardData[Y];
					cardData[ACTIVE] = active ? 1 : 0;
					cardData[SELECTED] = selected ? 1 : 0;
					cardData[COVERED] = newCardData[COVERED];
					if (delay > 0) {
						cardData[DELAY] = delay;
					}
					needsRedraw = true;
				}
				// An order past the end means the last row.
				if (order >= cardPositions.length) {
					order = cardPositions.length - 1;
				}
				if (order >= 0 && order != i) {
					needsRedraw = true;
					int[] moving = cardPositions[i];
					// Example: i = 5 and order = 2 give step -1, so rows 4, 3 and 2 shift to 5, 4
					// and 3 and the card lands in row 2; with i below order the rows shift the
					// other way.
					if (i >= order) {
						step = -1;
					}
					while (i != order) {
						cardPositions[i] = cardPositions[i + step];
						i += step;
					}
					cardPositions[order] = moving;
				}
				return;
			}
		}
		// New card: insert it, appending when order is out of range.
		needsRedraw = true;
		if (cardPositions == null) {
			order = 0;
		} else if (order < 0 || order > cardPositions.length) {
			order = cardPositions.length;
		}
		cardPositions = BaseScreen.insertAt(cardPositions, order, newCardData);
	}

	private void addCardSprite(int order, int card, int x, int y, int rotation, boolean active, boolean selected, int delay, boolean covered) {
		updateCardSprite(order, card, x, y, rotation, x, y, rotation, active, selected, delay, covered);
	}

	private int distance(int dx, int dy) {
		// Euclidean length truncated to int; 3 and 4 give 5.
		return (int) Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * Draws an empty slot bitmap at the base of each of piles 0 to 9, before any card is drawn
	 * over it.
	 */
	private void drawColumnSlots(GameCanvas canvas, int AHeight, int margin, int cardHeight, int cardSize) {
		for (int pileIndex = 0; pileIndex <= 9; pileIndex++) {
			int x = getPileX(pileIndex, 0, cardSize);
			int y = computePileY(pileIndex, 0, 0, 0, AHeight, margin, cardHeight);
			drawBitmap(canvas, "cards_foundation_" + cardSize, x, y, 20);
		}
	}

	private void drawCardSprite(GameCanvas canvas, int cardValue, int x, int y, int rotation, int cardSizePr, boolean active) {
		// Negative card values draw nothing.
		if (cardValue >= 0) {

			int cardIndex = Solitaire.normalizeCard(cardValue, game.getSuitCount());
			// Rotation from 90 up draws the face: exactly 180 plainly, dimmed only when the
			// setting is on and the card inactive, and other values as a turned face. Below 90 the
			// back is drawn.
			if (rotation >= 90) {
				if (rotation == 180) {
					activity.cards.drawCard(canvas, cardIndex, x, y, GameSettings.cardsStyle,
										!GameSettings.dimUnmovableCards || active, cardSizePr);
				} else {
					activity.cards.drawRotatedCard(canvas, cardIndex, x, y, GameSettings.cardsStyle, cardSizePr, rotation);
				}
			} else {
				// Back style 12 uses the bitmap named cards_saved_ plus the size; when that bitmap
				// is null nothing is drawn.
				if (GameSettings.cardsBack != 12) {
					if (rotation == 0) {
						drawBitmap(canvas, "cards_back_" + GameSettings.cardsBack + "_" + cardSizePr, x, y, 20);
					} else {
						drawRotatedBitmap(canvas, "cards_back_" + GameSettings.cardsBack + "_" + cardSizePr, x, y, rotation, 20);
					}
				} else {
					Bitmap custom = activity.cards.getBitmap("cards_saved_" + cardSizePr);
					if (custom != null) {
						if (rotation == 0) {
							canvas.drawImage(custom, x, y, 20);
						} else {
							// A turn is shown by squeezing the bitmap horizontally about its
							// center by getScaleFor.
							float scale = getScaleFor(rotation);
							canvas.drawScaledRegion(custom, x + (int) (custom.getWidth() - custom.getWidth() * scale) / 2, y,
												scale, 1.0f, 0, 0, custom.getWidth(), custom.getHeight());
						}
					}
				}
			}
		}
	}

	private void drawCardsLayer(GameCanvas canvas, boolean topLayer, boolean selectedOnly, int cardSizePr, boolean faceDown) {
		if (cardPositions != null) {
			if (!selectedOnly) {
				// Delayed cards first, from the last sprite down, then the others in order
				for (int i = cardPositions.length - 1; i >= 0; i--) {
					boolean locked = cardLocked[i];
					// A sprite belongs to the top layer when locked or inside the dragged range;
					// each call draws one layer only.
					if (topLayer == (locked || i >= firstDraggedSprite && i <= lastDraggedSprite)) {
						// Covered cards are drawn only when active or locked, so they show while
						// they move.
						if (cardPositions[i][DELAY] > 0 && (cardPositions[i][COVERED] <= 0 || cardPositions[i][ACTIVE] != 0 || locked)) {
							// faceDown writes rotation 0 into the sprite, so after the countdown
							// animateCards turns it back toward its target rotation.
							if (faceDown)
								cardPositions[i][ROTATION] = 0;
							drawCardSprite(canvas, cardPositions[i][CARD], cardPositions[i][X], cardPositions[i][Y], cardPositions[i][ROTATION], cardSizePr,
										   cardPositions[i][ACTIVE] != 0);
						}
					}
				}
				// Later sprites are drawn later and cover earlier ones, matching the bottom-to-top
				// order inside each pile.
				for (int i = 0; i < cardPositions.length; i++) {
					boolean locked = cardLocked[i];
					if (topLayer == (locked || i >= firstDraggedSprite && i <= lastDraggedSprite)) {
						if (cardPositions[i][DELAY] <= 0 && (cardPositions[i][COVERED] <= 0 || cardPositions[i][ACTIVE] != 0 || locked)) {
							if (faceDown)
								cardPositions[i][ROTATION] = 0;
							drawCardSprite(canvas, cardPositions[i][CARD], cardPositions[i][X], cardPositions[i][Y], cardPositions[i][ROTATION], cardSizePr,
										   cardPositions[i][ACTIVE] != 0);
						}
					}
				}
			} else {
				// Draw selected sprites only
				for (int[] cardPosition : cardPositions) {
					if (cardPosition[COVERED] <= 0 && cardPosition[SELECTED] > 0) {
						drawCardSprite(canvas, cardPosition[CARD], cardPosition[X], cardPosition[Y], cardPosition[ROTATION], cardSizePr,
									   cardPosition[ACTIVE] != 0);
					}
				}
			}
		}
	}

	private void drawStatusBar(GameCanvas canvas, int cardSize) {
		// Nothing is drawn in state 4.
		if (game.state != 4) {

			// label holds the live texts and measureText a widest-case sample for each, appended
			// in the same order so their indexes match.
			String[] label = new String[0];
			String[] measureText = new String[0];

			if (GameSettings.showMoves) {
				label = BaseScreen.appendString(label, String.format(activity.getString(R.string.status_moves), game.getBoard().countColumnMoves()));
				measureText = BaseScreen.appendString(measureText, String.format(activity.getString(R.string.status_moves), 999));
			}
			if (GameSettings.showScore) {
				label = BaseScreen.appendString(label, String.format(activity.getString(R.string.status_score), game.getBoard().getScore()));
				measureText = BaseScreen.appendString(measureText, String.format(activity.getString(R.string.status_score), 999));
			}
			if (GameSettings.showTimer) {
				// The timer text is stored for the redraw check in update.
				label = BaseScreen.appendString(label, lastStatusText = game.getBoard().getTimeText());
				measureText = BaseScreen.appendString(measureText, "9:00");
			}
			final int fontSize0 = BaseScreen.smallFontSize;
			final int LINE_HEIGHT = getLineHeight(fontSize0);
			canvas.setColor(0);
			if (label.length > 0) {
				int left0 = computePileX(0, 0, cardSize, false);
				int left9 = computePileX(9, 0, cardSize, false);
				// The column row can run either way with handedness, so the outer edges are taken
				// with min and max.
				int x1 = Math.min(left0, left9);
				int x2 = Math.max(left0, left9) + cardSize;
				int boxLeft = x1 + this.paddingLeft;

				// determine box position
				int topLine = getAvailableHeight() - LINE_HEIGHT - this.paddingBottom - this.cardMargin;
				// Layout 0 lifts the boxes by the margin and layout 1 by the larger of margin and
				// card height; layout 2 adds nothing.
				if (this.layoutMode == 0)
					topLine -= getMargin();
				else if (this.layoutMode == 1)
					topLine -= Math.max(getMargin(), getCardHeight());

				final int MIN_WIDTH_TEXT = measureText(label[0], fontSize0);
				final int MIN_WIDTH = Math.max(MIN_WIDTH_TEXT, measureText(measureText[0], fontSize0));

				// The first box sits at the left edge and is drawn as wide as its text, while
				// MIN_WIDTH, which also covers the sample, sets where the middle space begins.
				canvas.drawNinePatch(this.boxBackground, boxLeft, topLine, MIN_WIDTH_TEXT, LINE_HEIGHT);
				float textY = topLine + LINE_HEIGHT / 2;
				BaseScreen.drawText(canvas, label[0], boxLeft + MIN_WIDTH_TEXT / 2, textY, 3, fontSize0);

				final int MIN_LEFT = boxLeft + MIN_WIDTH + this.paddingLeft;

				if (label.length > 1) {

					final int MIN_WIDTH_TEXT2 = measureText(label[1], fontSize0);
					final int MIN_WIDTH2 = Math.max(measureText(measureText[1], fontSize0), MIN_WIDTH_TEXT2);
					// The second box is aligned to end one padding before x2.
					final int box2Left = x2 - MIN_WIDTH_TEXT2 - this.paddingLeft;

					canvas.drawNinePatch(this.boxBackground, box2Left, topLine, MIN_WIDTH_TEXT2, LINE_HEIGHT);

					final int MAX_LEFT = x2 - MIN_WIDTH2 - this.paddingLeft - this.paddingLeft;

					BaseScreen.drawText(canvas, label[1], box2Left + MIN_WIDTH_TEXT2 / 2, textY, 3, fontSize0);

					if (label.length > 2) {
						final int MIN_WIDTH_TEXT3 = measureText(label[2], fontSize0);
						// The third box is centered between the first box's reserved width and the
						// second box's reserved start.
						int x3 = (MAX_LEFT + MIN_LEFT) / 2 - MIN_WIDTH_TEXT3 / 2;

						if (MIN_LEFT + this.paddingLeft > x3) {
							// no room between the two boxes: use an extra row
							Rect padding = new Rect();
							this.boxBackground.getPadding(padding);
							int minHeight = Math.max(LINE_HEIGHT + padding.top + padding.bottom, this.boxBackground.getMinimumHeight());
							// The new row is lifted by the taller of the padded line and the
							// nine-patch's minimum height, plus a margin.
							topLine -= minHeight + this.cardMargin;
							x3 = x1 + this.paddingLeft;
						}

						canvas.drawNinePatch(this.boxBackground, x3, topLine, MIN_WIDTH_TEXT3, LINE_HEIGHT);
						BaseScreen.drawText(canvas, label[2], x3 + MIN_WIDTH_TEXT3 / 2, topLine + LINE_HEIGHT / 2, 3, fontSize0);
					}
				}
			}
		}
	}

	/**
	 * Reverses piles 10 to 17 (10 gives 17, 17 gives 10) and leaves others as they are, so a
	 * backward walk over pile numbers visits 18, then 10 to 17, then 9 down to 0.
	 */
	private int mapPileIndex(int n) {
		return n >= 10 && n <= 17 ? 27 - n : n;
	}

	private void drawBottomInfo(GameCanvas canvas, int cardSizePr) {

		// The box starts right of the replay undo button when that button sits at the bottom left,
		// else at the area's left edge; it ends at the OK button.
		int left = !isWideLayout() && game.getBoard().stepIndex != 0 ? getBottomOffset() + getIconSize() : BaseScreen.areaLeft;
		int right = getOkButtonX();

		final int MIN_TOP = getAvailableHeight() - 2 * getLineHeight(BaseScreen.textFontSize);
		// Highest allowed top of the text: just below a full column, but no lower than two text
		// lines above the bottom.
		int ratioTop = Math.min(getStackBottom(getAvailableHeight(), cardSizePr) + spacing, MIN_TOP);

		int space = getAvailableHeight() - ratioTop;
		int FONT_SIZE = BaseScreen.textFontSize + 1;
		boolean fits = false;
		int width = 0;
		String[] label = new String[0];
		int LINE_HEIGHT = 0;
		int height = 0;

		// shrink the font until the text fits below the board
		while (!fits && FONT_SIZE > 3) {

			// Starts at textFontSize + 1 and decrements first, so 20 tries 20, 19 and so on,
			// stopping at 3 even if the text never fits.
			FONT_SIZE--;
			label = wrapText(TextUtil.normalize(activity.getString(game.getBoard().getNextStepValue())), right - left - 2 * spacing, FONT_SIZE);

			width = 0;
			for (String text : label) {
				width = Math.max(width, measureText(text, FONT_SIZE));
			}
			LINE_HEIGHT = getLineHeight(FONT_SIZE);
			height = label.length * LINE_HEIGHT;
			fits = height < space;
		}

		// Centers the text between the OK button's row and the replay undo row, then keeps it
		// inside the height and not above ratioTop.
		final int centerY = (getOkButtonY() + getUsableHeight() + getMargin()) / 2 - height / 2;
		int top = Math.min(getAvailableHeight() - spacing - height, centerY);

		top = Math.max(top, ratioTop);

		int boxWidth = right - left;

		drawBox(canvas, left + (boxWidth - width) / 2, top, width, height);
		canvas.setColor(0);
		for (int i = 0; i < label.length; i++) {
			BaseScreen.drawText(canvas, label[i], left + boxWidth / 2, i * LINE_HEIGHT + top, 17, FONT_SIZE);
		}
	}

	private boolean isTouchOnStock(int AHeight, int margin, int cardHeight, int cardWidth) {
		// Hit test against one card-sized rectangle at the base of pile 18.
		final int px = getPileX(18, 0, cardWidth);
		final int top = computePileY(18, 0, 0, 0, AHeight, margin, cardHeight);
		return touchX >= px && touchX < px + cardWidth && touchY >= top && touchY < top + cardHeight;
	}

	/**
	 * Returns the pile under (x, y) as a drop target, or -1 when there is no board or no pile
	 * there.
	 */
	private int findPileAt(int x, int y, final int AHeight, final int margin, int cardHeight, int cardWidth) {
		Solitaire board = game.getBoard();
		if (board != null) {
			CardPile[] piles = board.getPiles();
			// Piles are tested from the last index down and the first match wins.
			for (int i = piles.length - 1; i >= 0; i--) {
				CardPile b = piles[i];
				int index = b.getIndex();
				int topIndex = b.getCount();
				int pivotIndex = b.getFaceDownCount();
				int left = getPileX(index, 0, cardWidth);
				// The box spans from the pile base, card index 0, to one card below its top card.
				int top = computePileY(index, 0, pivotIndex, topIndex, AHeight, margin, cardHeight);
				int right = getPileX(index, topIndex, cardWidth) + cardWidth;
				int bottom = computePileY(index, topIndex, pivotIndex, topIndex, AHeight, margin, cardHeight) + cardHeight;
				if (TileBoard.isColumn(index)) { // open to the bottom
					if (x < left || x > right || y < top) {
						continue;
					}
				} else {
					if (x < left || x > right || y < top || y > bottom) {
						continue;
					}
					if (TileBoard.isFoundation(index)) { // first empty foundation pile
						// Any foundation hit is redirected to the first empty pile among 10 to 16,
						// or to 17 when all of those hold cards.
						int j;
						for (j = 10; j < 17 && piles[j].getCount() > 0; j++) {
						}
						return j;
					}
				}
				return index;
			}
		}
		return -1;
	}

	/**
	 * Marks each moving sprite and every sprite above it in the same pile, so a whole moving run
	 * is drawn in the top layer.
	 */
	private void updateLockedCards() {
		if (cardLocked == null) {
			// Created once with one entry per card of the deck, then cleared on each later call.
			cardLocked = new boolean[game.getBoard().deckSize];
		} else {
			Arrays.fill(cardLocked, false);
		}
		for (int i = 0; i < cardPositions.length; i++) {
			// A sprite already locked by a lower one is not tested again.
			if (!cardLocked[i]) if (cardPositions[i][X] != cardPositions[i][X_TO] || cardPositions[i][Y] != cardPositions[i][Y_TO]) {
				// a moving card locks all cards above it in its pile
				cardLocked[i] = true;
				CardPile[] piles = game.getBoard().getPiles();
				// Same walk as locateCardInPile: n counts the sprites of piles passed so far,
				// stopping at the pile that holds sprite i.
				int j = piles.length - 1;
				int n = 0;
				while (j >= 0 && (n + piles[mapPileIndex(j)].getCount()) <= i) {
					n += piles[mapPileIndex(j)].getCount();
					j--;
				}
				if (j >= 0)
					for (n += piles[mapPileIndex(j)].getCount() - 1; n > i; n--) {
						cardLocked[n] = true;
					}
			}
		}
	}

	/**
	 * Maps a sprite index, in layoutCards order, to pile number and slot in pileIndexAndSlot;
	 * leaves the array unchanged when it is short, there is no board or the index is past all
	 * piles.
	 */
	private void locateCardInPile(int cardIndex, int[] pileIndexAndSlot) {
		if (pileIndexAndSlot != null && pileIndexAndSlot.length > 1) {
			Solitaire board = game.getBoard();
			if (board != null) {
				CardPile[] piles = board.getPiles();
				int j = piles.length - 1;
				int n = 0;
				while (j >= 0 && (n + piles[mapPileIndex(j)].getCount()) <= cardIndex) {
					n += piles[mapPileIndex(j)].getCount();
					j--;
				}
				if (j >= 0) {
					// Example: pile 18 holds 40 cards, piles 10 to 17 none, and pile 9 has 6 cards
					// with 5 face down; sprite 43 gives n = 40, pile 9 and slot 3, raised to 5.
					pileIndexAndSlot[0] = mapPileIndex(j);
					// The slot is never below the pile's face-down cards.
					pileIndexAndSlot[1] = Math.max(cardIndex - n, piles[mapPileIndex(j)].getFaceDownCount());
				}
			}
		}
	}

	public static int computeCardScale() {
		// Example: a 1080 by 1920 screen gives 1079 / 10 = 107, less scaled(1, defaultWidth).
		return (Math.min(BaseScreen.screenWidth, BaseScreen.screenHeight) - 1) / 10 - BaseScreen.scaled(1, BaseScreen.defaultWidth);
	}

	/**
	 * Bottom edge of a 14-card column with one face-down card, measured on pile 0; isWideLayout,
	 * drawBottomInfo and layoutCards compare it with the height.
	 */
	private int getStackBottom(int AHeight, int cardSizePr) {
		return computePileY(0, 13, 1, 14, AHeight, getMargin(), cardSizePr) + cardSizePr;
	}

	/**
	 * Layout 0 spreads four buttons over the width with five equal gaps, layout 1 packs them
	 * against one edge, and layout 2 gives them one x beside the board; left-handed play mirrors
	 * the order.
	 */
	private int getButtonX(int buttonIndex) {
		int cardSize = getIconSize();
		if (this.layoutMode == 0) {
			int index = GameSettings.leftHanded ? buttonIndex : 3 - buttonIndex;
			// Example: width 1000 and icon 100 give dx = 120, so right-handed button 3 sits at
			// areaLeft + 120 and button 0 at areaLeft + 780.
			int dx = (BaseScreen.areaRight - BaseScreen.areaLeft - cardSize * 4) / 5;
			return BaseScreen.areaLeft + index * (cardSize + dx) + dx;
		} else if (this.layoutMode == 1) {
			return (GameSettings.leftHanded ? BaseScreen.areaLeft + buttonIndex * cardSize : BaseScreen.areaRight - (buttonIndex + 1) * cardSize);
		} else {
			return (GameSettings.leftHanded ? BaseScreen.areaRight - this.cardMargin - getIconSize() : BaseScreen.areaLeft + this.cardMargin);
		}
	}

	/**
	 * Outside layout 2 every button shares one row near the bottom; in layout 2 they stack down
	 * from areaTop with equal gaps over a height ending at areaBottom or the available height,
	 * chosen by the game view's edge.
	 */
	private int getButtonY(int buttonIndex) {
		int cardSizePr = getMargin();
		if (this.layoutMode != 2) {
			return getAvailableHeight() - getMargin();
		} else {
			int space = GameSettings.leftHanded ?
				((BaseScreen.areaRight - getIconSize() - this.cardMargin) >= getScreenRight() ? BaseScreen.areaBottom : getAvailableHeight())
				: BaseScreen.areaLeft + getIconSize() + this.cardMargin > getScreenLeft() ? getAvailableHeight() : BaseScreen.areaBottom;
			space -= BaseScreen.areaTop;
			// With less space than four buttons, dy is 0 and the buttons touch.
			int dy = Math.max(0, (space - 4 * cardSizePr) / 5);
			return BaseScreen.areaTop + buttonIndex * (cardSizePr + dy) + dy;
		}
	}

	/**
	 * Deal stagger in ms, only in state 4: card j of column p waits 100 * j + 20 * (9 - p), so
	 * column 0 card 2 waits 380; pile 18 waits 900 and all else 0.
	 */
	private int getDealDelay(int pileIndex, int cardIndex) {
		if (this.game.state == 4) {
			if (pileIndex >= 0 && pileIndex <= 9) {
				return 100 * cardIndex + (9 - pileIndex) * 20;
			} else if (pileIndex == 18) {
				return 900;
			}
		}
		return 0;
	}

	/**
	 * With throughDealPile set, every pile in state 4 takes the x used for pile 18, so all cards
	 * gather there.
	 */
	private int getPileX(final int pileNumber, int cardIndex, final int cardSizePr) {
		return computePileX(pileNumber, cardIndex, cardSizePr, true);
	}

	/**
	 * Returns 0 for pile numbers the current layout does not place.
	 */
	private int computePileX(final int pileIndex, int cardIndex, final int cardSizePr, boolean throughDealPile) {
		boolean solved = (this.game.state == 4);
		// Layout 0, and layout 1 for piles 0 to 9 outside the state-4 gathering, use one row of
		// ten card slots with equal gaps.
		if (this.layoutMode == 0 || this.layoutMode == 1 && pileIndex >= 0 && pileIndex <= 9 && (!throughDealPile || !solved)) {
			final int layoutWidth = BaseScreen.areaRight - BaseScreen.areaLeft;
			final int cardDimensionsWithMargins = 10 * cardSizePr;
			final int dxMax = (layoutWidth - cardDimensionsWithMargins) / 11;
			// Example: width 1000 and card 90 give dxMax = 9 and offset 9, so column 3 starts at
			// areaLeft + 9 + 99 * 3, which is areaLeft + 306.
			final int offset = (layoutWidth - (cardDimensionsWithMargins + 9 * dxMax)) / 2;

			if (pileIndex == 18 || (throughDealPile && solved)) {
				if (GameSettings.leftHanded) {
					int x = BaseScreen.areaLeft + offset + (dxMax + cardSizePr) * 9;
					// Outside state 4 the stock fans by a third of a card for each full ten cards
					// under it; cardIndex 25 shifts it two thirds.
					return solved ? x : x - cardIndex / 10 * cardSizePr / 3;
				} else {
					int x = BaseScreen.areaLeft + offset;
					return solved ? x : x + cardIndex / 10 * cardSizePr / 3;
				}
			} else if (pileIndex >= 10 && pileIndex <= 17) {
				if (GameSettings.leftHanded) {
					return BaseScreen.areaLeft + offset + (cardSizePr + dxMax) * (pileIndex - 10);
				} else {
					// Piles 10 to 17 run inward from the edge opposite the stock.
					return BaseScreen.areaRight - offset - (dxMax + cardSizePr) * (pileIndex - 10) - cardSizePr;
				}
			} else if (pileIndex >= 0 && pileIndex <= 9) {
				return BaseScreen.areaLeft + offset + (cardSizePr + dxMax) * pileIndex;
			}
		} else if (this.layoutMode == 1) {
			final int cardWidth = getIconSize();
			// Layout 1 puts the non-column piles between the edge and the four buttons with gap
			// dx.
			int dx = (BaseScreen.areaRight - BaseScreen.areaLeft - 4 * cardWidth - 2 * this.cardMargin - 2 * cardSizePr) / 6;
			if (pileIndex == 18 || throughDealPile && solved) {
				if (!GameSettings.leftHanded) {
					final int x = BaseScreen.areaLeft + this.cardMargin;
					return solved ? x : x + cardIndex / 10 * dx;
				} else {
					final int x = BaseScreen.areaRight - this.cardMargin - cardSizePr;
					return solved ? x : x - cardIndex / 10 * dx;
				}
			} else if (pileIndex >= 10 && pileIndex <= 17) {
				return GameSettings.leftHanded ?
					BaseScreen.areaLeft + 4 * cardWidth + this.cardMargin + dx * (pileIndex - 10) :
					BaseScreen.areaRight - 4 * cardWidth - this.cardMargin - cardSizePr - dx * (pileIndex - 10);
			}
		} else {
			final int cardWidth = getIconSize();
			// Layout 2 fits eleven card widths and the button column across the width; dx stays at
			// least 1.
			int dx = (BaseScreen.areaRight - BaseScreen.areaLeft - cardWidth - this.cardMargin - 11 * cardSizePr) / 12;
			if (dx < 1) {
				dx = 1;
			}
			if (pileIndex >= 0 && pileIndex <= 9 && (!solved || !throughDealPile)) {
				int x = BaseScreen.areaLeft + dx + pileIndex * (dx + cardSizePr);
				// Right-handed, the columns start right of the button column and of one card-wide
				// slot.
				return !GameSettings.leftHanded ? x + cardWidth + this.cardMargin + cardSizePr + dx : x;
			} else {
				// In layout 2 the other piles share one x beside the button column, and
				// computePileY spreads them vertically.
				return GameSettings.leftHanded ? BaseScreen.areaRight - (dx + cardSizePr + cardWidth + this.cardMargin) : BaseScreen.areaLeft + cardWidth + this.cardMargin + dx;
			}
		}
		return 0;
	}

	/**
	 * Y of card cardIndex in pile pileIndex, given its face-down count pivotIndex and card count
	 * topCardIndex, within height AH.
	 */
	private int computePileY(final int pileIndex, int cardIndex, int pivotIndex, int topCardIndex, final int AH, final int margin, final int cardSizePr) {
		int y = BaseScreen.areaTop + this.cardMargin;
		// In state 4 each non-foundation pile returns one fixed y, so those cards gather in one
		// place.
		if (this.game.state == 4 && !TileBoard.isFoundation(pileIndex)) {
			if (this.layoutMode == 2) {
				y = Math.min(BaseScreen.areaBottom - this.cardMargin, AH) - cardSizePr;
			}
			if (this.layoutMode == 1) {
				return getAvailableHeight() - Math.max(cardSizePr, (margin + cardSizePr) / 2);
			} else {
				return y;
			}
		}
		int dy;
		if (this.layoutMode == 0) {
			if (pileIndex < 0 || pileIndex > 9) {
				return y;
			}
			// Layout 0 keeps the other piles in a top row and starts the columns one card and two
			// margins below it.
			y += 2 * this.cardMargin + cardSizePr;
			dy = computeCardOffset(cardIndex, pivotIndex, topCardIndex, AH - margin - y, cardSizePr);
		} else if (this.layoutMode == 1) {
			if (pileIndex < 0 || pileIndex > 9) {
				if ((pileIndex >= 10 && pileIndex <= 17) || pileIndex == 18) {
					return getAvailableHeight() - Math.max(cardSizePr, (margin + cardSizePr) / 2);
				}
				return y;
			}
			// Layout 1 ends the columns above the bottom row, which is as tall as the larger of
			// margin and card.
			dy = computeCardOffset(cardIndex, pivotIndex, topCardIndex, AH - Math.max(margin, cardSizePr) - y, cardSizePr);
		} else {
			if (pileIndex < 0 || pileIndex > 9) {
				// YR grows with the stock's tens, plus one for each non-empty pile 11 to 17 once
				// it passes 3; delta divides the free height by at least 6 and never exceeds a
				// third of a card.
				int YR = game.getBoard().getPile(18).getCount() / 10 - 1;
				if (YR > 3) {
					for (int i = 11; i <= 17; i++) {
						if (game.getBoard().getPile(i).getCount() > 0) {
							YR++;
						}
					}
				}
				int YO = cardSizePr / 3; // Y offset
				int delta = Math.min(YO,
					(Math.min(BaseScreen.areaBottom - this.cardMargin, AH) - BaseScreen.areaTop - 2 * cardSizePr - this.cardMargin - YO) / Math.max(6, YR));
				if (pileIndex >= 10 && pileIndex <= 17) {
					return BaseScreen.areaTop + this.cardMargin + YO + delta * (pileIndex - 10);
				}
				if (pileIndex == 18) {
					// Pile 18 stands at the bottom and rises by delta for each full ten cards.
					return Math.min(BaseScreen.areaBottom - this.cardMargin, AH) - cardSizePr - delta * (cardIndex / 10);
				}
				return y;
			} else {
				dy = computeCardOffset(cardIndex, pivotIndex, topCardIndex, AH - y, cardSizePr);
			}
		}
		return y + dy;
	}

	// Vertical offset of a card in a pile; the face-down cards are squeezed first when space runs out.
	private int computeCardOffset(int cardIndex, int pivotIndex, int topIndex, final int pileHeight, final int cardHeight) {
		int extra = 0;
		// The first card and piles with fewer than two cards get offset 0.
		if (cardIndex > 0 && topIndex >= 2) {
			int free = pileHeight - cardHeight;
			int step = cardHeight / 3;
			int gaps = topIndex - 1;
			// Full spacing fits, a third of a card per card. Example: card 90 high in pileHeight
			// 600 leaves free 510; nine gaps of 30 fit, so card 4 sits at 120.
			if (step * gaps <= free) {
				return step * cardIndex;
			}
			int downStep = cardHeight / 10;
			// slot is the face-down spacing left when every face-up gap keeps a full step;
			// downStep, a tenth of a card, is the spacing it is compared with.
			int slot = pivotIndex == 0 ? 0 : (free - (topIndex - pivotIndex - 1) * step) / pivotIndex;
			int squeezeEnd;

			if (slot < downStep) {
				// When more than thirteen face-up cards sit above the face-down ones, the cards
				// from pivotIndex to squeezeEnd are packed into the height extra, while the cards
				// above keep the step.
				squeezeEnd = topIndex - 13;
				if (squeezeEnd > pivotIndex) {
					final int downHeight = pivotIndex * downStep;
					if (step * 13 + downHeight <= free) {
						squeezeEnd = topIndex - (free - downHeight) / step;
					} else {
						step = (free - downHeight) / 13;
						if (step < downStep) {
							step = free / (pivotIndex + 13);
							downStep = step;
						}
					}
					int rest = free - (topIndex - squeezeEnd - 1) * step - pivotIndex * downStep;
					int limit = (squeezeEnd - pivotIndex) * step;
					if (rest > limit) {
						if (pivotIndex != 0) {
							extra = (free - (topIndex - pivotIndex - 1) * step) / pivotIndex;
						}
						downStep = extra;
						extra = limit;
					} else {
						extra = rest;
					}
				} else {
					// Example: free 300, 15 cards, 5 face down: slot (300 - 270) / 5 = 6 is below
					// 9 and 15 - 13 = 2 is not past 5, so face-up gaps become 255 / 9 = 28 and
					// face-down ones 48 / 5 = 9; card 14 lands at 297.
					int upGaps = topIndex - pivotIndex - 1;
					step = (free - pivotIndex * downStep) / Math.max(1, upGaps);
					if (step < downStep) {
						step = free / gaps;
					}
					slot = pivotIndex == 0 ? 0 : (free - upGaps * step) / pivotIndex;
					downStep = slot;
					squeezeEnd = pivotIndex;
				}
			} else {
				// Example: free 300, 12 cards, 5 face down: 330 exceeds 300, slot (300 - 180) / 5
				// = 24 is at least 9, so face-down cards step 24 and card 11 lands at 120 + 6 * 30
				// = 300.
				downStep = slot;
				squeezeEnd = pivotIndex;
			}
			// Offsets are piecewise: face-down cards by downStep, the packed run by extra spread
			// linearly, then the rest by step.
			if (cardIndex <= pivotIndex) {
				return cardIndex * downStep;
			} else if (cardIndex <= squeezeEnd) {
				return downStep * pivotIndex + extra * (cardIndex - pivotIndex) / (squeezeEnd - pivotIndex);
			}
			return downStep * pivotIndex + extra + (cardIndex - Math.max(pivotIndex, squeezeEnd)) * step;
		}
		return 0;
	}

	private boolean isDragging() {
		// True once a pile and slot are set, whether or not the finger has moved far enough to
		// drag.
		return dragSourceIndex >= 0 && dragSourceSlot >= 0;
	}

	private int getAdWidth(int q) {
		int width = BaseScreen.areaRight - BaseScreen.areaLeft;
		// The ad is sized to this width. In layout 2 the button column is taken off it when a
		// full-width banner is taller than one at 3/4 width, or when it would not fit below the
		// four buttons.
		if (q == 2 &&
			(activity.gameView.getAdSize(width).getHeightInPixels(activity)
			 > activity.gameView.getAdSize(width * 3 / 4).getHeightInPixels(activity)
			 || BaseScreen.areaTop + 4 * getIconSize()
				 + activity.gameView.getAdSize(width).getHeightInPixels(activity) > BaseScreen.areaBottom)) {
			return width - getIconSize() - this.cardMargin;
		} else {
			return width;
		}
	}

	/**
	 * Advances every sprite by delta ms and returns whether any still moves or turns; a card only
	 * waiting out its delay does not count.
	 */
	private boolean animateCards(int delta) {
		boolean needsMoreCycles = false;
		for (int i = 0; i < cardPositions.length; i++) {
			if (cardPositions[i][DELAY] > 0) {
				cardPositions[i][DELAY] -= delta;
				continue;
			}

			if (cardPositions[i][X] == cardPositions[i][X_TO] && cardPositions[i][Y] == cardPositions[i][Y_TO]) {
				if (cardPositions[i][ROTATION] != cardPositions[i][ROTATION_TO]) { // turn in place
					if (cardPositions[i][ROTATION] < cardPositions[i][ROTATION_TO]) {
						// Turning in place goes 25 degrees a tick and stops exactly at the target.
						cardPositions[i][ROTATION] += 25;
						if (cardPositions[i][ROTATION] > cardPositions[i][ROTATION_TO])
							cardPositions[i][ROTATION] = cardPositions[i][ROTATION_TO];
					} else {
						cardPositions[i][ROTATION] -= 25;
						if (cardPositions[i][ROTATION] < cardPositions[i][ROTATION_TO])
							cardPositions[i][ROTATION] = cardPositions[i][ROTATION_TO];
					}
					needsMoreCycles = true;
				}
			} else {
				// dMax is the distance left and total the full path; the card is placed at
				// distance d1 from the target on the straight line from its start.
				int dMax = distance(cardPositions[i][X] - cardPositions[i][X_TO], cardPositions[i][Y] - cardPositions[i][Y_TO]);

				int total = distance(cardPositions[i][X_FROM] - cardPositions[i][X_TO], cardPositions[i][Y_FROM] - cardPositions[i][Y_TO]);

				int n = game.getBoard().replaying ? Math.min(40, GameSettings.animationSpeed) :
					GameSettings.animationSpeed;

				// The step grows with delta and the speed setting, capped at 40 in replays.
				// Example: a 1920-pixel screen, delta 20 and speed 80 give 960 * 20 / 201 = 95 px.
				int dj = Math.max(1, Math.max(BaseScreen.screenWidth, BaseScreen.screenHeight) / 2 * delta / ((100 - n) * 10 + 1));

				int d1 = Math.max(dMax - dj, 0);
				int angle = cardPositions[i][ROTATION];
				int tiltAngle = cardPositions[i][ROTATION_TO];
				if (angle != tiltAngle) {
					// The turn is spread over the (d1 + dj) / dj steps left, capped at 25 degrees
					// unless the hint is visible.
					int turnAngle = Math.round(Math.abs(((float) (tiltAngle - angle) / ((d1 + dj) / dj))));
					if (!game.isHintVisible())
						turnAngle = Math.min(25, turnAngle);
					if (cardPositions[i][ROTATION] < cardPositions[i][ROTATION_TO]) {
						cardPositions[i][ROTATION] += turnAngle;
						if (cardPositions[i][ROTATION] > cardPositions[i][ROTATION_TO])
							cardPositions[i][ROTATION] = cardPositions[i][ROTATION_TO];
					} else {
						cardPositions[i][ROTATION] -= turnAngle;
						if (cardPositions[i][ROTATION] < cardPositions[i][ROTATION_TO])
							cardPositions[i][ROTATION] = cardPositions[i][ROTATION_TO];
					}
				}
				// Multiplying before dividing keeps the ends exact: d1 = 0 places the card on its
				// target.
				cardPositions[i][X] = cardPositions[i][X_TO] + (cardPositions[i][X_FROM] - cardPositions[i][X_TO]) * d1 / total;
				cardPositions[i][Y] = cardPositions[i][Y_TO] + d1 * (cardPositions[i][Y_FROM] - cardPositions[i][Y_TO]) / total;
				needsMoreCycles = true;
			}
		}
		return needsMoreCycles;
	}

	// Time of the last touch; the screen stays on for 60 s after it.
	private long lastTouchTime;

	private void keepScreenOn() {
		// Each touch renews the 60 s timer, but the flag is sent only while pending, so repeated
		// touches send it once until update clears it.
		this.lastTouchTime = System.currentTimeMillis();
		if (this.screenOnFlagPending) {
			activity.messenger.send(UiAction.SET_FLAG_KEEP_SCREEN_ON);
			this.screenOnFlagPending = false;
		}
	}

	private int getPauseX() {
		return getButtonX(0);
	}

	private int getPauseY() {
		return getButtonY(0);
	}

	/**
	 * Runs once per update before the game ticks. In a replay only OK, undo and back act; in state
	 * 2 any touch-down returns to state 1; in state 1 touches pick, drag and drop cards, and on
	 * release the four buttons are checked.
	 */
	private void handleTouch(final int AHeight, final int margin, final int cardHeight, final int cardWidth) {
		// touch processing
		if (touchUp) {
			keepScreenOn();
		}
		if (game.getBoard().replaying) {
			if (touchUp) {
				if (inRect(this.getOkButtonX(), this.getOkButtonY())) {
					activity.sounds.play(R.raw.sound_click);
					game.playTutorialStep();
					needsRedraw = true;
					return;
				}
				// The replay undo button acts only after the first step.
				if (game.getBoard().stepIndex > 0 && inRect(this.getBottomOffset(), getUsableHeight())) {
					activity.sounds.play(R.raw.sound_click);
					game.undoTutorialStep();
					needsRedraw = true;
					return;
				}
				// Any other release during a replay only shows a toast.
				activity.messenger.send(UiAction.SHOW_TOAST, R.string.message_touch_to_go_back);
			}
			if (backPressed) {
				activity.messenger.send(UiAction.MENU);
			}
		} else if (this.game.state == 2 && touchDown) {
			this.game.state = 1;
		} else {
			if (this.game.state == 1) {
				if (touchDown || touchMoved || touchUp) {
					if (touchDown) {
						dragStartX = touchX;
						dragStartY = touchY;
						dragCurrentX = touchX;
						dragCurrentY = touchY;
						this.dragging = false;
					} else if (touchMoved) {
						dragCurrentX = touchX;
						dragCurrentY = touchY;
					}
					if (cardPositions != null) {
						if (!this.dragging && touchMoved && isDragging()) {
							// Movement is measured as |dx| + |dy|; starting a drag turns the hint
							// off.
							if (Math.abs(dragCurrentX - dragStartX) + Math.abs(dragCurrentY - dragStartY) > dragThreshold) {
								this.dragging = true;
								this.game.setHintEnabled(false);
							}
						}
						int index;
						// Finds the topmost sprite under the finger; index ends at -1 on a miss.
						for (index = cardPositions.length - 1; index >= 0; index--) {
							if (touchX >= cardPositions[index][X] && touchX < cardPositions[index][X] + cardWidth && touchY >= cardPositions[index][Y] && touchY < cardPositions[index][Y] + cardHeight) {
								break;
							}
						}
						// The source is chosen at touch-down only; a miss on the cards can still
						// hit the stock, slot 0.
						if (touchDown && !dragging) {
							if (index < 0) {
								if (isTouchOnStock(AHeight, margin, cardHeight, cardWidth)) {
									setDragSource(18, 0);
								} else resetDrag();
							} else {
								pileLookup[0] = -1;
								pileLookup[1] = -1;
								// Sprite index to pile and slot; a face-down card maps to its
								// pile's first face-up slot.
								locateCardInPile(index, pileLookup);

								if (pileLookup[0] >= 0 && pileLookup[1] >= 0) {
									setDragSource(pileLookup[0], pileLookup[1]);
								} else resetDrag();
							}
						}
						if (touchUp && isDragging()) {
							emptyPileHintPending = true;
							if (dragging) {
								dragHintPending = true;
								// The target is findPileAt's result, -1 when the finger is over no
								// pile.
								if (game.state == 1) game.moveCards(dragSourceIndex, dragSourceSlot, findPileAt(touchX, touchY, AHeight, margin, cardHeight, cardWidth));
							} else {
								if (game.state == 1) {
									// A tap plays from the touched column, and only taps are
									// counted in tapCount.
									game.playFromColumn(dragSourceIndex);
									tapCount++;
								}
							}
							resetDrag();
						}
					}
				} else resetDrag();
			} else {
				resetDrag();
			}
			if (touchUp) {
				// Drag state is cleared before the buttons are tested, so no drag outlives a
				// release.
				resetDrag();
				// Buttons by slot: 0 opens the menu, 3 undoes, 2 opens the game actions dialog and
				// 1 sets state 2; each returns, so one release triggers one action.
				if (inRect(this.getPauseX(), this.getPauseY())) {
					activity.sounds.play(R.raw.sound_click);
					activity.messenger.send(UiAction.MENU);
					return;
				}
				if (inRect(this.getUndoButtonX(), this.getUndoButtonY())) {
					activity.sounds.play(R.raw.sound_click);
					if (game.state == 1) {
						// The slot-3 button takes back the last move.
						game.undo();
					}
					return;
				}
				if (inRect(this.getButtonX(2), this.getButtonY(2))) {
					activity.sounds.play(R.raw.sound_click);
					activity.messenger.send(UiAction.DIALOG_GAME_ACTIONS);
					return;
				}
				if (inRect(this.getButtonX(1), getButtonY(1))) {
					// Slot 1 neither sounds nor changes state outside state 1, while slot 3 sounds
					// in any state.
					if (game.state == 1) {
						activity.sounds.play(R.raw.sound_click);
						game.setState(2);
					}
					return;
				}
			}

			if (this.backPressed) {
				activity.messenger.send(UiAction.MENU);
			}
		}
	}

	private void setDragSource(int index, int slot) {
		dragSourceIndex = index;
		dragSourceSlot = slot;
	}

	private int getOkButtonX() {
		return BaseScreen.areaRight - getIconSize();
	}

	private int getOkButtonY() {
		return getAvailableHeight() - getMargin();
	}

	private boolean isWideLayout() {
		// True when a full column plus two margins fits above the bottom of the available height;
		// then the replay undo button moves to the right edge.
		return getStackBottom(getAvailableHeight(), getCardHeight()) + getMargin() * 2 < getAvailableHeight();
	}

	private int getBottomOffset() {
		return isWideLayout() ? BaseScreen.areaRight - getIconSize() : BaseScreen.areaLeft;
	}

	@Override
	public void update(int delta) {
		int oldState = game.state;
		final int AHeight = getAvailableHeight(); // area height of board
		final int margin = getMargin();
		this.layoutMode = getBestLayoutMode();
		final int cardWidth = getCardWidth();
		final int cardHeight = getCardHeight();

		handleTouch(AHeight, margin, cardHeight, cardWidth);

		// Keep screen on for 60s for every touch action.
		if (!this.screenOnFlagPending && !touchDown && !touchMoved
			&& this.lastTouchTime + 60000L < System.currentTimeMillis()) {
			this.screenOnFlagPending = true;
			activity.messenger.send(UiAction.REMOVE_FLAG_KEEP_SCREEN_ON);
		}

		// game logic
		synchronized (game) {
			tickOverlays();
			if (this.game.tick(delta)) {
				needsRedraw = true;
			}
			boolean changes = this.layoutCards(delta, AHeight, margin, cardHeight, cardWidth);
			if (delta > 0 && changes) {
				needsRedraw = true;
			}
			if (!changes && game.state == 1) {
				// This class only ever clears animating.
				animating = false; // stop ticking
			}

			this.game.setPaused(changes);

			if (GameSettings.showTimer) {
				if (lastStatusText == null || !lastStatusText.equals(game.getBoard().getTimeText()))
					needsRedraw = true;
			}

			// The hint sound plays while hint cards move, for the opening hint before any move or
			// for a visible hint, at most once per 50 ms.
			if (game.state == 1 && (game.isHintEnabled() &&
									game.getBoard().getMoveCount() == 0 || game.isHintVisible()) && changes
				&& Math.abs(System.currentTimeMillis() - lastSoundTime) > 50L) {
				lastSoundTime = System.currentTimeMillis();
				activity.sounds.play(R.raw.sound_place_hint);
			}

			// Tutorial dialogs appear only in the first game once cards settle: the drag hint when
			// the move count past stepTotal reaches 3 with fewer than two taps, the empty-pile
			// hint at 6 while help was not shown.
			if (GameSettings.gamesPlayed == 1 && game.state == 1 && !hasAnimatingCards()) {
				if (dragHintPending && tapCount < 2 && game.getBoard().getMoveCount() - game.getBoard().stepTotal == 3) {
					dragHintPending = false;
					activity.messenger.send(UiAction.DIALOG_TEXT, R.string.hint_drag_from_pile);
				} else if (emptyPileHintPending && !helpShown && (game.getBoard().getMoveCount() - game.getBoard().stepTotal == 6)) {
					emptyPileHintPending = false;
					activity.messenger.send(UiAction.DIALOG_TEXT, R.string.hint_empty_pile);
				}
			}
		}
		if (game.state != oldState) {
			needsRedraw = true;
		}
	}

	public int[] getAnchor(int w, int h) {
		// Bottom center for the ad, or the bottom corner on the handed side in layout 2.
		return getBestLayoutMode() != 2 ? new int[]{Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0} :
			new int[]{Gravity.BOTTOM | (GameSettings.leftHanded ? Gravity.LEFT : Gravity.RIGHT), 0};
	}

	public boolean hasAnimatingCards() {
		// Returns true while there is no sprite table yet.
		if (cardPositions == null) {
			return true;
		}

		for (int[] cardPosition : cardPositions) {
			// Delayed cards count as animated.
			if (cardPosition[DELAY] > 0 || cardPosition[X] != cardPosition[X_TO] || cardPosition[Y] != cardPosition[Y_TO]) {
				return true;
			}
		}
		return false;
	}

	// Picks the layout mode that gives the largest cards.
	public int getBestLayoutMode() {
		int index = 0;
		int bestWidth = 0;
		// Sizes are measured with the banner's height reserved when it is shown, and ties go to
		// the later mode because of >=.
		for (int i = 0; i < 3; i++) {
			int width = getCardSizeFor(i, false);
			if (width >= bestWidth) {
				index = i;
				bestWidth = width;
			}
		}
		return index;
	}

	public int getCardHeight() {
		return activity.cards.cardHeight(getCardSizeFor(this.layoutMode, true));
	}

	@Override
	public void onPause() {
		super.onPause();
		// The flag is removed only if it was set, and is pending again for the return.
		if (!this.screenOnFlagPending) {
			this.screenOnFlagPending = true;
			activity.messenger.send(UiAction.REMOVE_FLAG_KEEP_SCREEN_ON);
		}
	}

	public int getCardWidth() {
		return activity.cards.atLeastOne(getCardSizeFor(this.layoutMode, true));
	}

	@Override
	public void onFocusChanged(boolean hasFocus) {
		if (!GameSettings.noAds) {
			if (hasFocus) {
				activity.gameView.resume();
			} else {
				activity.gameView.pause();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!GameSettings.noAds) {
			activity.gameView.resume();
		}
	}

	public int getScreenLeft() {
		return activity.gameView.getLeft();
	}

	@Override
	public void onStart() {
		super.onStart();
		updateAdState(activity);
		keepScreenOn();
		activity.interstitial.showIfScheduled();
	}

	public int getScreenRight() {
		return activity.gameView.getRight();
	}

	public int getAvailableHeight() {
		// Game view height less one margin; most vertical limits derive from it.
		return activity.gameView.getHeight() - this.cardMargin;
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onStop() {
		super.onStop();
		activity.messenger.send(UiAction.HIDE_AD);
	}

	public int getBoardLeftEdge() {
		// Screen height minus the available height, plus a margin except in layout 2.
		return BaseScreen.screenHeight - getAvailableHeight() + (this.layoutMode != 2 ? getMargin() : 0);
	}

	/**
	 * Rebuilds every sprite's target from the board and advances the animation; returns true when
	 * anything moved or the layout was reset. AH may be reduced here for replay texts, and every
	 * position in this pass uses the reduced value.
	 */
	public boolean layoutCards(int delta, int AH, final int margin, final int cardHeight, final int cardWidth) {

		// A reset reports a change even when no card moves.
		boolean BOARD_CHANGES = resetLayout;
		if (resetLayout) {
			resetLayout = false;
			cardPositions = null;
		}

		// acquire larger space for hint texts
		if (game.getBoard().replaying && game.state != 4) {
			final int MIN_HEIGHT = Math.max(AH - spacing - getLineHeight(BaseScreen.textFontSize) * 2, BaseScreen.screenHeight / 5);
			// Lowers the height a pixel at a time until a full column ends at MIN_HEIGHT, leaving
			// two text lines for the tutorial but never going under a fifth of the screen.
			while (AH > MIN_HEIGHT && getStackBottom(AH, cardHeight) > MIN_HEIGHT) {
				AH--;
			}
		}

		int x0, y0;
		Solitaire board = game.getBoard();
		lastDraggedSprite = -1;
		firstDraggedSprite = -1;
		if (board != null) {
			Move animatedMove;
			// Only state 2 shows the hint move, and a pending relayout suppresses it.
			if (game.state == 2) {
				animatedMove = game.getBoard().currentHint();
			} else {
				animatedMove = null;
			}
			if (relayoutPending) {
				animatedMove = null;
			}
			CardPile[] piles = board.getPiles();
			int order = 0;
			// Walks piles in mapPileIndex order, bottom card first, so order is the sprite index
			// locateCardInPile expects.
			for (int i = piles.length - 1; i >= 0; i--) {
				int pileIndex = mapPileIndex(i);
				CardPile pile = piles[pileIndex];
				int[] cards = pile.getCards();
				int topIndex = pile.getCount();
				int pivotIndex = pile.getFaceDownCount();
				int index = pile.getIndex();
				int limit = pile.getLimit();

				final boolean ON_FOUNDATION = TileBoard.isFoundation(pileIndex);
				final boolean ON_STOCK = TileBoard.isGoal(pileIndex);
				if (topIndex > 0) {
					for (int j = 0; j < topIndex; j++) {
						// Only the top limit cards of a pile are active.
						boolean active = j >= topIndex - limit;
						boolean selected;
						// While the board's hint is shown, the hinted cards are placed where they
						// would land on top of the move's target pile (a deal's on the stock).
						// From there they animate back to their own pile.
						if (animatedMove != null && animatedMove.getFromPile() == index && j >= topIndex - animatedMove.getCount()) {
							// hinted cards are shown at their target pile
							int toIndex = animatedMove.getToPile();
							// A hinted move from pile 18 without a target keeps its cards on pile
							// 18.
							if (toIndex < 0 && animatedMove.getFromPile() == 18) {
								toIndex = animatedMove.getFromPile();
							}
							// A hinted card whose target cannot be resolved gets no sprite update
							// this frame, and order does not advance for it.
							if (toIndex < 0 || toIndex >= piles.length) {
								continue;
							}
							CardPile p = piles[toIndex];
							// Example: a 3-card hint onto a pile of 5 places the hinted cards at
							// that pile's slots 5, 6 and 7, as if already moved.
							int animatedCardIndex = j - (topIndex - animatedMove.getCount());
							int toCount = p.getCount();
							x0 = getPileX(toIndex, toCount + animatedCardIndex, cardWidth);
							y0 = computePileY(toIndex, toCount + animatedCardIndex, p.getFaceDownCount(), toCount + animatedMove.getCount(), AH, margin, cardHeight);
							selected = true;
						} else {
							x0 = getPileX(index, j, cardWidth);
							y0 = computePileY(index, j, pivotIndex, topIndex, AH, margin, cardHeight);
							selected = false;
						}

						// Dragged cards keep their pile position plus the finger's offset, and the
						// order values met here form the dragged range.
						if (dragging && isDragging() && dragSourceIndex == index && j >= dragSourceSlot) {
							if (this.firstDraggedSprite < 0) {
								this.firstDraggedSprite = order;
							}
							if (this.lastDraggedSprite < order) {
								this.lastDraggedSprite = order;
							}
							x0 += dragCurrentX - dragStartX;
							y0 += dragCurrentY - dragStartY;
							// keep dragged cards above the banner
							if (activity.banner.isShown() && y0 + cardHeight > AH && x0 + cardWidth >= getScreenLeft() && x0 <= getScreenRight()) {
								y0 = Math.min(y0, getAvailableHeight() - cardHeight - this.cardMargin);
							}
						}
						// Face-up slots get rotation 180 and face-down ones 0; covered marks
						// foundation cards below slot 12 and stock cards whose slot is not a
						// multiple of ten.
						addCardSprite(order, cards[j], x0, y0, j >= pivotIndex ? 180 : 0, active, selected, getDealDelay(index, j),
									  ON_FOUNDATION && j < 12 || ON_STOCK && j % 10 != 0);
						order++;
					}
				}
			}
		}
		if (relayoutPending) {
			relayoutPending = false;
			// A relayout runs one 20000 ms step: on a 1920-pixel screen that is at least 960 *
			// 20000 / 1001 = 19180 px, so cards reach their targets at once.
			return animateCards(20000) || BOARD_CHANGES;
		}
		// A zero delta, as in onInit, sets targets without moving anything.
		if (delta > 0) {
			return animateCards(delta) || BOARD_CHANGES;
		}
		return BOARD_CHANGES;
	}

	@Override
	public void onInit() {
		// Fields are set before the first layout: cardMargin feeds every position, and resetDrag
		// leaves the source at -1 so no sprite counts as dragged.
		this.game = activity.game;

		boxBackground = (NinePatchDrawable) loadDrawable(R.drawable.box_background);
		this.cardMargin = Math.max(1, BaseScreen.scaled(1, BaseScreen.defaultWidth));

		this.dragThreshold = BaseScreen.scaled(10, BaseScreen.defaultWidth);

		lastDraggedSprite = -1;
		firstDraggedSprite = -1;

		Rect padding = new Rect();
		boxBackground.getPadding(padding);
		this.paddingLeft = padding.left;
		this.paddingBottom = padding.bottom;
		resetDrag();
		this.layoutMode = getBestLayoutMode();

		// On an empty table this zero-delta pass creates every sprite at its target, so the board
		// opens without animation.
		layoutCards(0, getAvailableHeight(), getMargin(), getCardHeight(), getCardWidth());
		showAd();
		helpShown = !isAdShown();
		game.getBoard().setListener(this);
	}

	/**
	 * Card width that layout q allows: the smaller of the width fit and 150/196 of the height fit.
	 * With extendAd false and the banner shown, the ad's height for q is reserved.
	 */
	public int getCardSizeFor(final int q, boolean extendAd) {
		int margin = this.cardMargin;
		int height = BaseScreen.areaBottom - BaseScreen.areaTop; // Height of card playfield
		int topOffset;
		if (!extendAd && activity.banner.isShown()) {
			topOffset = activity.gameView.getAdSize(getAdWidth(q)).getHeightInPixels(activity);
		} else {
			height = getAvailableHeight();
			topOffset = BaseScreen.areaTop;
		}
		final int AVAILABLE_HEIGHT = height - topOffset;
		final int SIZE[] = new int[2];
		final int ZONE = BaseScreen.areaRight - BaseScreen.areaLeft;
		switch (q) {
			case 2:
				// Layout 2 fits eleven cards plus the button column across and four card rows
				// down.
				SIZE[0] = (ZONE - getIconSize() - this.cardMargin - 12) / 11;
				SIZE[1] = (AVAILABLE_HEIGHT - this.cardMargin) / 4 - margin;
				break;
			case 1:
				SIZE[0] = Math.min((ZONE - 1) / 10 - 1, (ZONE - getIconSize() * 4 - this.cardMargin) / 3);
				SIZE[1] = Math.max((AVAILABLE_HEIGHT - getMargin() - this.cardMargin * 2) / 4, (AVAILABLE_HEIGHT - this.cardMargin * 2) / 5) - margin;
				break;
			case 0:
				// Layout 0 fits ten cards across and five rows down.
				SIZE[0] = (ZONE - 1) / 10 - 1;
				SIZE[1] = (AVAILABLE_HEIGHT - getMargin() - 1 - this.cardMargin * 3) / 5 - margin;
				break;
		}

		if (extendAd && !isAdShown()) {
			// Without an ad the width shrinks by a fortieth; 200 becomes 195.
			SIZE[0] -= SIZE[0] / 40;
		}
		// Example: a height fit of 196 allows width 150, so a width fit of 180 is cut to 150.
		return Math.min(SIZE[0], SIZE[1] * 150 / 196);
	}

	public void requestRelayout() {
		relayoutPending = true;
	}

	public void updateAdState(MainActivity activity) {
		if (!GameSettings.noAds) {
			activity.gameView.pause();
		}
	}

	@Override
	public void onDraw(GameCanvas canvas) {

		int AHeight = getAvailableHeight();
		int margin = getMargin();
		this.layoutMode = getBestLayoutMode();
		final int cardSizePr = getCardSizeFor(this.layoutMode, true);
		final int CARD_HEIGHT = getCardHeight();

		// While an opening hint animates the countdown stays at 3; after it stops, three frames
		// pass face down and the hint is switched off when the count reaches 1.
		if (game.isHintEnabled() && this.game.getBoard().getMoveCount() == 0 && !this.game.getBoard().isUndone() && hasAnimatingCards()) {
			hintCountdown = 3;
		} else if (hintCountdown > 0) {
			if (hintCountdown == 1) {
				this.game.setHintEnabled(false);
			}
			hintCountdown--;
		}

		boolean faceDown = hintCountdown > 0;

		drawBackground(canvas);
		if (!this.game.getBoard().replaying) {
			drawButton(canvas, "key_pause", getPauseX(), getPauseY());
			drawButton(canvas, "key_hint", getButtonX(1), getButtonY(1));
			drawButton(canvas, "key_restart", getButtonX(2), getButtonY(2));
			drawButton(canvas, "key_undo", getUndoButtonX(), getUndoButtonY());
		}

		drawColumnSlots(canvas, AHeight, margin, CARD_HEIGHT, cardSizePr);
		// Locks are refreshed right before the two layers split the sprites.
		updateLockedCards();
		drawCardsLayer(canvas, false, false, cardSizePr, faceDown);
		drawCardsLayer(canvas, true, false, cardSizePr, faceDown);
		if (game.state == 2) {
			drawHighlight(canvas);
			drawCardsLayer(canvas, true, true, cardSizePr, faceDown);
		}

		if (this.game.state != 3 && !this.game.getBoard().replaying) {
			drawStatusBar(canvas, cardSizePr);
		}
		if (this.game.getBoard().replaying) {
			drawButton(canvas, "key_OK", this.getOkButtonX(), this.getOkButtonY());
			if (game.getBoard().stepIndex > 0)
				drawButton(canvas, "key_undo",
					this.getBottomOffset(), this.getUsableHeight());
			// The bottom text is placed using the card height as size.
			drawBottomInfo(canvas, CARD_HEIGHT);
		}

		drawOverlays(canvas);
	}

	public void resetDrag() {
		// -1 in both source fields makes isDragging false, and the coordinates go back to 0.
		dragSourceIndex = -1;
		dragSourceSlot = -1;
		this.dragging = false;
		dragCurrentY = 0;
		dragStartY = 0;
		dragCurrentX = 0;
		dragStartX = 0;
	}

	public void showAd() {
		// The ad width follows the best layout, not the current layoutMode.
		activity.messenger.send(UiAction.DISPLAY_AD, getAdWidth(getBestLayoutMode()));
	}

	@Override
	public void onResize() {
		// Recomputes cardMargin for the new size and sets resetLayout so the next layoutCards
		// places every card afresh; helpShown, once true, stays true.
		needsRedraw = true;
		this.cardMargin = Math.max(1, BaseScreen.scaled(1, BaseScreen.defaultWidth));
		helpShown = helpShown || !isAdShown();
		showAd();
		resetLayout = true;
	}

}
