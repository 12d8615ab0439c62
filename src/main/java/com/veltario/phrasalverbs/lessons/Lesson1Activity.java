/*
 * Runs a card-by-card drill where each phrasal verb is split into two halves, and the learner
 * rebuilds it by picking halves from columns of three buttons. onCreate wires the views, shuffles
 * the word list, copies each word's text into allWords in the same order, and calls startLesson.
 * For the card at cardIndex, startLesson fills the buttons and builds a hidden flashcard.
 * answerSide decides which column is a choice, and openNextScreen relaunches this activity for
 * sides 0, 1 and 2 before moving on. A correct check animates the answer area away to reveal the
 * flashcard; Continue stores progress and bookmarks the word.
 */
package com.veltario.phrasalverbs.lessons;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veltario.phrasalverb.R;
import com.veltario.phrasalverbs.MainActivity;
import com.veltario.phrasalverbs.MyLogs;
import com.veltario.phrasalverbs.examples.FlashcardBuilder;
import com.veltario.phrasalverbs.examples.VibrationHelper;
import com.veltario.phrasalverbs.model.AdsSettings;
import com.veltario.phrasalverbs.model.AppData;
import com.veltario.phrasalverbs.model.GuideData;
import com.veltario.phrasalverbs.model2.DistractorGenerator;
import com.veltario.phrasalverbs.model2.Word;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import com.elconfidencial.bubbleshowcase.BubbleShowCaseBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

public class Lesson1Activity extends BaseLessonActivity {
	// properties to assemble cards
	protected int answerSide = 0;
	/**
	 * firstHalf and secondHalf are the correct halves of the current card's word, set in
	 * setQuestionButtons; onClickCheck compares the learner's picks against their concatenation.
	 */
	private String firstHalf = "";
	private String secondHalf = ""; //string per button
	private String chosenFirstHalf = ""; //string per button
	/**
	 * The picks are read from the tapped button's text. The fixed side is pre-filled with the
	 * correct half, so only the chosen side can make a check fail.
	 */
	private String chosenSecondHalf = "";
	// current entities
	private TextView condition;
	/**
	 * flashcardLayout holds the built flashcard and stays hidden until a correct answer;
	 * answerButtonsArea holds the button rows and is animated away at that point.
	 */
	private LinearLayout flashcardLayout, answerButtonsArea;
	/**
	 * firstHalfButtons holds the three first-half buttons and secondHalfButtons the three
	 * second-half buttons, one per row. Index 1 is the middle row. Both lists are filled once, in
	 * setupAnswerButtons.
	 */
	private ArrayList<Button> firstHalfButtons = new ArrayList<>(), secondHalfButtons = new ArrayList<>();
	/**
	 * Text of each entry in words, in the same order, so cardIndex addresses the same word in both
	 * lists; it must be filled after shuffleWords.
	 */
	private ArrayList<String> allWords = new ArrayList<>();
	/**
	 * Layouts and buttons that showLayout and showButton hide instead of showing. onClickCheck
	 * makes them visible on a correct answer, and startLesson empties both lists for each card.
	 */
	private ArrayList<LinearLayout> hiddenLayouts = new ArrayList<>();
	private ArrayList<Button> hiddenButtons = new ArrayList<>();

	private void loadWordArray() {
		for (Word word : words) {
			allWords.add(word.getWord());
		}
	}

	/**
	 * Must run before startLesson, which indexes firstHalfButtons and secondHalfButtons. Click
	 * listeners are wired only on the side the learner chooses; a fixed side shows just its middle
	 * button.
	 */
	private void setupAnswerButtons() {
		// answerSide must already hold the intent value here, since the branches below decide
		// which buttons get listeners and which are hidden.
		LinearLayout answerButtons = findViewById(R.id.answer_buttons_layout);
		LinearLayout row0 = answerButtons.findViewById(R.id.answer_buttons_layout_0);
		LinearLayout row1 = answerButtons.findViewById(R.id.answer_buttons_layout_1);
		LinearLayout row2 = answerButtons.findViewById(R.id.answer_buttons_layout_2);

		// Each row holds its own answer_0 and answer_1 button, so searching inside a row picks
		// that row's copy.
		firstHalfButtons.add(row0.findViewById(R.id.answer_0));
		firstHalfButtons.add(row1.findViewById(R.id.answer_0));
		firstHalfButtons.add(row2.findViewById(R.id.answer_0));

		// With side 1 or 2, all three first-half buttons become choices; otherwise only the middle
		// one stays visible to show the fixed half.
		if (answerSide == 2 || answerSide == 1) {
			firstHalfButtons.get(1).setVisibility(View.VISIBLE);
			for (Button button : firstHalfButtons) {
				setupChoiceButton(button, firstHalfButtons, 3);
			}
		} else {
			firstHalfButtons.get(0).setVisibility(View.INVISIBLE);
			firstHalfButtons.get(2).setVisibility(View.INVISIBLE);
		}

		secondHalfButtons.add(row0.findViewById(R.id.answer_1));
		secondHalfButtons.add(row1.findViewById(R.id.answer_1));
		secondHalfButtons.add(row2.findViewById(R.id.answer_1));

		if (answerSide == 2 || answerSide == 0) {
			secondHalfButtons.get(1).setVisibility(View.VISIBLE);
			for (final Button button : secondHalfButtons) {
				setupChoiceButton(button, secondHalfButtons, 4);
			}
		} else {
			secondHalfButtons.get(0).setVisibility(View.INVISIBLE);
			secondHalfButtons.get(2).setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Type 3 stores the pick into chosenFirstHalf and type 4 into chosenSecondHalf; any other
	 * value stores nothing. A tap turns the tapped button blue with white text, resets its
	 * siblings, enables Check and disables Continue. checkButton and continueButton are read only
	 * at tap time, so onCreate may assign them after this runs.
	 */
	private void setupChoiceButton(final Button button, final ArrayList<Button> buttons, final int type) {
		setButtonState(button, true, R.color.appBackgroundColor, R.color.textColorMAIN);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (type) {
					case 3:
						chosenFirstHalf = button.getText().toString();
						break;
					case 4:
						chosenSecondHalf = button.getText().toString();
						break;
				}
				for (Button button1 : buttons) {
					if (button1 == button) {
						setButtonState(button1, true, R.drawable.button_blue_with_margin, android.R.color.white);
					} else {
						setButtonState(button1, true, R.color.appBackgroundColor, R.color.textColorMAIN);
					}
				}
				//enable check button
				setButtonState(checkButton, true, R.drawable.button_check, R.color.color_button_check_text);
				//disable continue button
				setButtonState(continueButton, false, R.drawable.button_disable, R.color.color_button_disable_text);
			}
		});
	}

	private void showChoice(Button button, String text, int colorResId, int textColorResId, boolean enabled) {
		// Lowercasing the label does not affect matching, because onClickCheck lowercases both
		// sides before comparing.
		button.setText(text.toLowerCase());
		button.setTextColor(getResources().getColor(textColorResId));
		button.setBackgroundColor(getResources().getColor(colorResId));
		button.setEnabled(enabled);
	}


	/**
	 * On end, the answer area is replaced by the flashcard that setupFlashcard() built into the word
	 * layout, and the screen moves to button state 2.
	 */
	private void revealFlashcard(final View view, int startDuration, int startOffset) {
		// startDuration and startOffset set the length and delay of the fade-out; onClickCheck
		// passes 400 and 0.
		Animation goneAnimation = AnimationUtils.loadAnimation(activity, R.anim.anim_getting_gone);
		goneAnimation.setInterpolator(new AnticipateOvershootInterpolator());
		goneAnimation.setDuration(startDuration);
		goneAnimation.setStartOffset(startOffset);
		view.startAnimation(goneAnimation);
		goneAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				flashcardLayout.setVisibility(View.VISIBLE);
				// GONE rather than INVISIBLE, so the answer area stops taking space where the
				// flashcard appears.
				view.setVisibility(View.GONE);
				setButtonsForState(2);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
	}

	/**
	 * firstHalf and secondHalf come from the first variant of each word: the word is split by
	 * delimiter, element 0 is split into two parts, and both parts are trimmed.
	 */
	private void setQuestionButtons() {
		//separating each picked word into parts
		ArrayList<ArrayList<String>> separatedArray = new ArrayList<>();
		for (int i = 0; i < allWords.size(); i++) {
			separatedArray.add(splitByDelimiter(allWords.get(i)));
		}
		//choosing only one pair
		ArrayList<ArrayList<String>> separatedWords = new ArrayList<>();
		for (int i = 0; i < separatedArray.size(); i++) {
			separatedWords.add(splitWordParts(separatedArray.get(i).get(0)));
		}
		//save current pair
		if (separatedWords.size() == 0) {
			FirebaseCrashlytics.getInstance().setCustomKey("Lesson1.setQuestionButtons()", "separatedWords.size()==0");
			onClickContinue(new Button(this));
		} else {
			// Example: if the word splits into "give" and "up", firstHalf becomes "give" and
			// secondHalf "up".
			firstHalf = separatedWords.get(cardIndex).get(0).trim();
			secondHalf = separatedWords.get(cardIndex).get(1).trim();
		}

		// button#0
		if (answerSide == 2 || answerSide == 1) {
			// Two distractors from the generator plus the correct half are shuffled. The loop
			// reads one option per button, so the list must hold at least three entries.
			ArrayList<String> question0Options = DistractorGenerator.generateOptions(firstHalf, new ArrayList<String>(), 2);
			question0Options.add(firstHalf);
			Collections.shuffle(question0Options);
			for (int i = 0; i < firstHalfButtons.size(); i++) {
				showChoice(firstHalfButtons.get(i), question0Options.get(i), R.color.appBackgroundColor, R.color.textColorMAIN, true);
			}
		} else {
			// Fixed first half: only the middle button shows it, since the other two were hidden
			// in setupAnswerButtons.
			showChoice(firstHalfButtons.get(1), firstHalf, R.color.appBackgroundColor, R.color.textColorMAIN, true);
		}

		// button#1
		if (answerSide == 2 || answerSide == 0) {
			// Distractors for the second half come from generatePhraseOptions, with the same
			// two-plus-correct shape.
			ArrayList<String> question1Options = DistractorGenerator.generatePhraseOptions(secondHalf, 2);
			question1Options.add(secondHalf);
			Collections.shuffle(question1Options);
			for (int i = 0; i < secondHalfButtons.size(); i++) {
				showChoice(secondHalfButtons.get(i), question1Options.get(i), R.color.appBackgroundColor, R.color.textColorMAIN, true);
			}
		} else {
			secondHalfButtons.get(1).setText(secondHalf);
			showChoice(secondHalfButtons.get(1), secondHalf, R.color.appBackgroundColor, R.color.textColorMAIN, true);
		}

		// The fixed side is pre-filled with the correct half. With side 1, for example, "up" is
		// pre-filled and only the first-half pick decides the check. Side 2 leaves both halves
		// empty until tapped.
		if (answerSide == 1) {
			chosenSecondHalf = secondHalf;
		} else if (answerSide == 0) {
			this.chosenFirstHalf = firstHalf;
		}
	}

	@Override
	protected boolean isCardSkipped() {
		// True once cardIndex passes the last word: with 5 words, cardIndex 5 returns true and 4
		// returns false.
		return cardIndex > words.size() - 1;
	}

	@Override
	protected boolean shouldLoadAd() {
		// A 50% draw sets the flag. adDismissed forces it off, and on side 2 without a dismissed
		// ad it is forced on. The ad limit must then sit strictly between thresholdOne and
		// thresholdTwo. Example: with thresholds 3 and 10 and the flag set, limit 5 gives true,
		// while 3 or 10 gives false.
		double random = Math.random();

		int shouldLoadAds = 0;
		if (random < 0.5) {
			shouldLoadAds = 1;
		}
		if (adDismissed){
			shouldLoadAds = 0;
		}else{
			if (answerSide==2 && !adDismissed) {
				shouldLoadAds = 1;
			}
		}

		if (shouldLoadAds == 0) {
			return false;
		}

		if (AdsSettings.instance.getLimit() <= AdsSettings.instance.getThresholdOne()
				|| AdsSettings.instance.getLimit() >= AdsSettings.instance.getThresholdTwo()) {
			return false;
		}
		return true;
	}

	@Override
	protected void showLayout(final LinearLayout layout) {
		// Instead of showing the layout, this hides it and records it; it stays GONE until a
		// correct check.
		layout.setVisibility(View.GONE);
		hiddenLayouts.add(layout);
	}

	/**
	 * Builds guide steps for the question area, the answer area and the Check button. A failure
	 * while showing them is printed and ignored.
	 */
	@Override
	protected void loadGuideContent() {
		// Each step uses a blue background with white text. The keys match the ones openGuide
		// marks undone.
		ArrayList<BubbleShowCaseBuilder> guides = new ArrayList<>();
		guides.add(GuideData.showGuide(this, meaningsContainer, "Lesson1_question",
				getResources().getColor(R.color.logo_blue),
				getResources().getColor(android.R.color.white)));
		guides.add(GuideData.showGuide(this, answerButtonsArea, "Lesson1_answer",
				getResources().getColor(R.color.logo_blue),
				getResources().getColor(android.R.color.white)));
		guides.add(GuideData.showGuide(this, checkButton, "Lesson1_check",
				getResources().getColor(R.color.logo_blue),
				getResources().getColor(android.R.color.white)));
		try {
			showGuides(guides);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	protected void prepareLesson() {
		// Falls back to the review verbs when words is null or empty. If that is also empty, the
		// learner gets a toast and MainActivity is started instead of a card being shown.
		if (words == null || words.size() == 0) {
			words = AppData.instance.getReviewVerbs();
		}

		if (words == null || words.size() == 0) {
			Toast.makeText(activity, "Something went wrong. Please try a bite later",
				Toast.LENGTH_SHORT).show();
			startActivity(new Intent(activity, MainActivity.class));
		} else {
			// cardIndex must be within words here; the word is stored as a Crashlytics key.
			currentWord = words.get(cardIndex);
			FirebaseCrashlytics.getInstance().setCustomKey("Lesson1.questionWord", currentWord.getWord());
		}
	}

	@Override
	protected void setupFlashcard(LinearLayout layout) {
		try {
			// The secondary text size is 0.8 of the word size. Any exception while building or
			// showing is printed and ignored.
			flashcard = new FlashcardBuilder(activity, layout, tts,
				activity.getResources().getDimension(R.dimen.textSize_word_flashcard),
				activity.getResources().getDimension(R.dimen.textSize_word_flashcard) * 0.8f,
				R.drawable.ic_play_sound_big);

			flashcard.clear();
			flashcard.setPhrase(currentWord);

			flashcard.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void showButton(Button button) {
		button.setVisibility(View.GONE);
		hiddenButtons.add(button);
	}

	/**
	 * Per-card reset. chosenFirstHalf and chosenSecondHalf are cleared before setQuestionButtons,
	 * which may pre-fill one of them. Check and Continue both start disabled until a pick is made.
	 */
	@Override
	protected void startLesson() throws IllegalStateException {
		super.startLesson();
		// Removes the previous card's views.
		meaningsContainer.removeAllViews();
		// Items recorded for the previous card are dropped, so a later correct check reveals only
		// this card's.
		hiddenLayouts.clear();
		hiddenButtons.clear();
		condition.setVisibility(View.VISIBLE);

		answerButtonsArea.setVisibility(View.VISIBLE);
		chosenFirstHalf = "";
		chosenSecondHalf = "";
		setQuestionButtons();
		// The flashcard is built now but kept hidden; revealFlashcard shows it after a correct
		// check.
		setupFlashcard(flashcardLayout);
		flashcardLayout.setVisibility(View.GONE);

		setButtonState(checkButton, false, R.drawable.button_disable, R.color.color_button_disable_text);

		setButtonState(continueButton, false, R.drawable.button_disable, R.color.color_button_disable_text);

		showMeanings();
	}

	protected void initTotalSteps() {
		// Must run after shuffleWords sets words; each word counts as one step.
		totalSteps = words.size();
	}


	public void onClickCheck(View view) {
		// Both sides are joined, stripped of all whitespace and compared ignoring case. Example:
		// picks "Give " and "up" give "giveup", which matches "give" + "up". Only the joined
		// letters count, so two halves that split differently but join to the same letters also
		// match.
		String answer = chosenFirstHalf + chosenSecondHalf;
		answer = answer.replaceAll("\\s+", "");

		String correctAnswer = firstHalf + secondHalf;
		correctAnswer = correctAnswer.replaceAll("\\s+", "");
		if (answer.toLowerCase().equals(correctAnswer.toLowerCase())) {

			setButtonState(checkButton, false, R.drawable.button_disable, R.color.color_button_disable_text);

			// The answer area leaves after a 400 ms delay plus a 400 ms animation, while the
			// hidden layouts and buttons below appear at once.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					condition.setVisibility(View.GONE);
					revealFlashcard(answerButtonsArea, 400, 0);
				}
			}, 400);

			for (LinearLayout hiddenLayout : hiddenLayouts) {
				hiddenLayout.setVisibility(View.VISIBLE);
			}

			for (Button hiddenButton : hiddenButtons) {
				hiddenButton.setVisibility(View.VISIBLE);
			}

			// Button state is read back from its text color. On a correct check, buttons whose
			// text color equals appBackgroundColor or redDARK_DARK turn green with logo_black
			// text; the others keep their look.
			for (Button button : firstHalfButtons) {
				if (button.getTextColors().getDefaultColor() == getResources().getColor(R.color.appBackgroundColor) ||
					button.getTextColors().getDefaultColor() == getResources().getColor(R.color.redDARK_DARK)) {
					setButtonState(button, true, R.drawable.button_green_with_margin, R.color.logo_black);
				}
			}

			for (Button button : secondHalfButtons) {
				if (button.getTextColors().getDefaultColor() == getResources().getColor(R.color.appBackgroundColor) ||
					button.getTextColors().getDefaultColor() == getResources().getColor(R.color.redDARK_DARK)) {
					setButtonState(button, true, R.drawable.button_green_with_margin, R.color.logo_black);
				}
			}
		} else {
			VibrationHelper.vibrate(this, 50);


			// On a miss, buttons whose text color is appBackgroundColor or logo_black turn soft
			// red with redDARK_DARK text.
			for (Button button : firstHalfButtons) {
				if (button.getTextColors().getDefaultColor() == getResources().getColor(R.color.appBackgroundColor) ||
					button.getTextColors().getDefaultColor() == getResources().getColor(R.color.logo_black)) {
					setButtonState(button, true, R.drawable.button_red_soft_with_margin, R.color.redDARK_DARK);
				}
			}

			for (Button button : secondHalfButtons) {
				if (button.getTextColors().getDefaultColor() == getResources().getColor(R.color.appBackgroundColor) ||
					button.getTextColors().getDefaultColor() == getResources().getColor(R.color.logo_black)) {
					setButtonState(button, true, R.drawable.button_red_soft_with_margin, R.color.redDARK_DARK);
				}
			}


			// Check stays disabled until another choice is tapped, since each tap re-enables it.
			setButtonState(checkButton, false, R.drawable.button_disable, R.color.color_button_disable_text);

			// missCount counts failed checks. From the 16th miss onward, the screen moves to
			// button state 2 without a correct answer.
			missCount++;
			if (missCount > 15)
				setButtonsForState(2);
		}
	}

	public void onClickContinue(View view) {
		// Both buttons are disabled before the bookkeeping, so the card cannot be continued twice
		// through them.
		setButtonState(checkButton, false, R.drawable.button_disable, R.color.color_button_disable_text);

		setButtonState(continueButton, false, R.drawable.button_disable, R.color.color_button_disable_text);

		// Only side 2 schedules the word for review. Every pass stores progress and adds the word
		// to bookmarks.
		if (answerSide == 2) {
			scheduleReview(currentWord);
		}

		updateProgress(true);
		//add the pair to the bookmarks
		AppData.instance.getBookmarks().add(currentWord);
		AppData.save(this);

		animateProgress();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lesson1);

		// Runs before any card is shown. Subclasses override updateProgress, so their own list and
		// time are stored here.
		updateProgress(false);

		bindViews(findViewById(R.id.layout_lesson_header));
		condition = findViewById(R.id.condition);
		flashcardLayout = findViewById(R.id.word_layout);
		answerButtonsArea = findViewById(R.id.answer_buttons_area);
		meaningsContainer = findViewById(R.id.lesson_chat_layout);
		// Order matters: setupAnswerButtons reads answerSide, and startLesson needs the views
		// found here, the shuffled words and the filled allWords.
		setupAnswerButtons();

		checkButton = findViewById(R.id.check_button);
		continueButton = findViewById(R.id.continue_button);

		//shuffle words
		shuffleWords();

		//To manage process bar
		initTotalSteps();

		//get array of Word strings
		loadWordArray();
		startLesson();

		// Guide content appears two seconds after start, and only when guides are switched on.
		if (AppData.instance.isShowGuide(this)) {
			new Handler().postDelayed(new Runnable() {
				public void run() {
					loadGuideContent();
				}
			}, 2000);
		}
	}

	protected void updateProgress(boolean isCompleted) {
		// true stores cardIndex as the completed count; false stores the review verbs and the
		// current time in milliseconds. Each path loads MyLogs, changes it and saves it, and
		// failures are printed and ignored.
		if (isCompleted) {
			try {
				MyLogs.load(this);
			MyLogs.instance.setCount1(cardIndex);
			MyLogs.save(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		} else {
			try {
				MyLogs.load(this);
				MyLogs.instance.setLevel1Items(AppData.instance.getReviewVerbs());
				MyLogs.instance.setSecondTime(Calendar.getInstance().getTimeInMillis());
				MyLogs.save(this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	protected void shuffleWords() {
		// Lesson4Activity and Lesson5Activity replace this with their own lists.
		words = AppData.instance.getReviewVerbs();
		Collections.shuffle(words);
	}

	@Override
	protected void enableContinueButton() {
		// After the base work, all six answer buttons are disabled so the picks cannot change once
		// Continue is available.
		super.enableContinueButton();
		for (Button button : firstHalfButtons) {
			button.setEnabled(false);
		}
		for (Button button : secondHalfButtons) {
			button.setEnabled(false);
		}
	}

	@Override
	protected void openGuide() {
		// Marks the three Lesson1 guide steps undone and saves, so loadGuideContent can show them
		// again. The keys must exist in GuideData.guides after load.
		GuideData.load(this);

		GuideData.guides.get("Lesson1_question").setDone(false);
		GuideData.guides.get("Lesson1_answer").setDone(false);
		GuideData.guides.get("Lesson1_check").setDone(false);

		GuideData.save(this);
	}

	@Override
	protected void readIntentExtras(Intent intent) {
		super.readIntentExtras(intent);
		// answerSide defaults to 0, the first pass; the ad flag travels between passes under
		// "isInterstitialShown".
		answerSide = intent.getIntExtra("answerSide", 0);
		adDismissed = intent.getBooleanExtra("isInterstitialShown", false);
	}

	@Override
	protected void openNextScreen() {
		Intent intent;
		// Passes run 0, then 1, then 2 in new Lesson1Activity instances that carry the ad flag and
		// the same lesson part. After side 2, or any other value, Lesson2Activity opens with the
		// part incremented and no answerSide extra.
		switch (answerSide) {
			case 0:
				intent = new Intent(this, Lesson1Activity.class);
				intent.putExtra("answerSide", 1);
				intent.putExtra("isInterstitialShown", adDismissed);
				intent.putExtra("totalLessonsParts", totalLessonParts);
				intent.putExtra("lessonsPart", lessonPart);
				break;

			case 1:
				intent = new Intent(this, Lesson1Activity.class);
				intent.putExtra("answerSide", 2);
				intent.putExtra("isInterstitialShown", adDismissed);
				intent.putExtra("totalLessonsParts", totalLessonParts);
				intent.putExtra("lessonsPart", lessonPart);
				break;

			case 2:
				intent = new Intent(this, Lesson2Activity.class);
				intent.putExtra("totalLessonsParts", totalLessonParts);
				intent.putExtra("lessonsPart", lessonPart + 1);
				break;

			default:
				intent = new Intent(this, Lesson2Activity.class);
				intent.putExtra("totalLessonsParts", totalLessonParts);
				intent.putExtra("lessonsPart", lessonPart + 1);
				break;
		}
		startActivity(intent);
	}
}
