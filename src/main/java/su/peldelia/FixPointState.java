package su.peldelia;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

// Локально хранимое состояние игры
class FixPointState {
	// Глобальное состояние, доступное из всех активностей
	static State state=new State();
  // time updates
  static TimeHolder timeHolder=new TimeHolder();
  // встроенные сообщения по умолчанию
  private static final HashMap<String,String> messages = new HashMap<>();

	/**
	 * This depends on the application instance already existing.
	 */
	private static FixPointDbHelper getStore() {
		return FixPointApplication.getInstance().getTracker();
	}

	public static class State {
		boolean active=false;
		// game status (active) and the crew id the server gave
		int crewId=-1;
		// crew and game properties
		String crewNumber="";
		String password="";
		String serverUrl="";
		String externalServer="";
		String gameName="";
		String categoryName="";
		String gameInfo="";
		Date startTime=new Date();
		Date finishTime=new Date();
		// таблица возможных сообщений
		Map<String,String> messages=new HashMap<>();
	}

	public static class TimeHolder {
		Date time=new Date();
	}

	/**
	 * Loaded messages are dropped, so getMessage falls back to the built-in texts.
	 */
	public static void clearState() {
		getStore().clearAccountData();
		state.messages.clear();
	}

	// сообщение из загруженных, иначе встроенное по умолчанию
	public static String getMessage(String messageName) {
		if (messages.isEmpty()) {
			messages.put("tooFarAway","Точка слишком далеко");
			messages.put("withoutPhotoWarning","Без фотографии бамперного взятия точка будет засчитана за полцены");
			messages.put("halfpriceMessage","Да, засчитать за полцены");
			messages.put("noIMakePhoto","Нет, я сделаю фото!");
			messages.put("unknownPoint","Неизвестная точка");
		}
		String result=state.messages.get(messageName);
		if (result==null)
      result=messages.get(messageName);
		if (result==null) result="unknown message name";
		return result;
	}

	static boolean loadState() {
		// загружаем состояние из хранилища и сообщаем, активна ли игра
		FixPointDbHelper store=getStore();
		// This overwrites the fields of the shared state with the stored account data before
		// active is read.
		store.loadAccountData(state);
    return state.active;
	}

	public static int loadGameState(int defaultState) {
		return getStore().getGameState(defaultState);
	}

	/**
	 * timeHolder.time is read from the stored game stop time. saveStopTime writes back the same
	 * stored value.
	 */
	public static void loadStopTime() {
		timeHolder.time=new Date(getStore().getGameStopTime());
	}

	public static void saveState() {
		getStore().saveAccountData(state);
	}

  public static void saveGameState(int state) {
    getStore().saveGameState(state);
  }

  public static void saveStopTime() {
    getStore().saveGameStopTime(timeHolder.time.getTime());
  }
}
