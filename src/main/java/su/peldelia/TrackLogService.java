/*
 * Runs as a foreground service that records the GPS track. It stores each fix through the tracker
 * and keeps the last five fixes in a ring. From these it computes an RMS spread and pushes the
 * result to listeners that activities attach through LocalBinder. GNSS status changes and provider
 * changes flip the active and positionAvailable flags. Losing GPS also throws away the ring, so
 * the next fix starts a new one. The static instance is set in onCreate and cleared in onDestroy.
 */
package su.peldelia;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

// Android-сервис для записи лога перемещения
public class TrackLogService extends Service
		implements LocationListener {

	// Глобальное состояние и счетчики
	// TrackInfo - агрегирует информацию о позиции и качестве трека, используемом в Activity
	FixPointApplication.TrackInfo trackInfo=new FixPointApplication.TrackInfo();
	// locationManager отвечает за запуск/останов приема GPS
	private LocationManager locationManager=null;
	// данные о координатах хранятся в кольце, lastIndex указывает на последнюю координату
	private LocationHistory history=null;
	// позволяет сервису отслеживать смену состояний и данных для обновления окна
	TrackInfoListener historyListener=null;
	/**
	 * Gets changes to active and positionAvailable; it is set through LocalBinder and called from
	 * notifyListeners.
	 */
	StatusListener statusListener=null;
	// слушатели состояния GNSS, снимаются в onDestroy
	private GnssStatus.Callback gnssStatusCallback=null;
	/**
	 * Used only below API 24, where GnssStatus.Callback is not available. At most one of these two
	 * listener fields is ever set.
	 */
	private GpsStatus.Listener gpsStatusListener=null;
	/**
	 * getInstance returns null before onCreate and after onDestroy.
	 */
	private static TrackLogService instance;
	// связыватель сервиса, дает доступ к слушателям
	private final IBinder binder=new LocalBinder();

	public static TrackLogService getInstance() {
		return instance;
	}

	public class LocalBinder extends Binder {
		/**
		 * A new listener gets the current state at once, so it does not have to wait for the next
		 * GPS event. Passing null detaches the listener.
		 */
		public void setStatusListener(StatusListener statusListener) {
			TrackLogService service=TrackLogService.this;
			service.statusListener=statusListener;
			if (statusListener!=null)
				statusListener.onTrackStateChanged(service.trackInfo.active,
					service.trackInfo.positionAvailable);
		}

		public void setHistoryListener(TrackInfoListener historyListener) {
			TrackLogService service=TrackLogService.this;
			service.historyListener=historyListener;
			if (historyListener!=null)
				historyListener.onTrackInfoUpdated(service.trackInfo);
		}
	}

	/**
	 * From API 26 a notification channel must exist before a notification can use it, so the
	 * channel is created here first.
	 */
	private Notification buildNotification() {
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT>=26) {
			NotificationChannel channel=new NotificationChannel("TrackLogService","Ведется запись трека",NotificationManager.IMPORTANCE_DEFAULT);
			NotificationManager manager=getSystemService(NotificationManager.class);
			manager.createNotificationChannel(channel);
			builder=new Notification.Builder(getApplicationContext(),"TrackLogService");
		} else
			builder=new Notification.Builder(this);
		builder.setSmallIcon(R.drawable.fp_np);
		builder.setContentTitle(FixPointState.state.gameName);
		builder.setContentText("Ведется запись трека");
		// по нажатию на уведомление назад в приложение
		builder.setContentIntent(PendingIntent.getActivity(this,0,new Intent(this, MainActivity.class),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT));
		return builder.build();
	}

	@Override public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override public int onStartCommand(Intent intent,int flags,int startId) {
		super.onStartCommand(intent,flags,startId);
		// START_STICKY asks the system to recreate the service if it kills the service.
		return START_STICKY;
	}

	@Override public void onCreate() {
		instance=this;
		// The service goes to the foreground first, so its notification shows for as long as
		// tracking runs.
		startForeground(12345678,buildNotification());
		locationManager=(LocationManager)getSystemService(LOCATION_SERVICE);
		// проверим (сейчас!), включен ли GPS
		trackInfo.active=locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		// необходимо добавить в AndroidManifest.xml
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED) {
			// Updates are asked for at most every 1000 ms and only after a move of at least 1 m.
			// Without fine location permission nothing is registered, and active only shows
			// whether GPS was on at start.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,1000,1,this);
			if (Build.VERSION.SDK_INT>=24)
				locationManager.registerGnssStatusCallback(gnssStatusCallback=new GnssStatus.Callback() {
					@Override public void onSatelliteStatusChanged(GnssStatus status) {
					}

					@Override public void onStarted() {
						Log.d("FixPointTrackLogService","GNSS started");
						TrackLogService service=TrackLogService.this;
						service.trackInfo.active=true;
						service.notifyListeners();
					}

					@Override public void onStopped() {
						Log.d("FixPointTrackLogService","GNSS stopped");
						// считаем, что с отключенным GPS истории никогда не было
						TrackLogService service=TrackLogService.this;
						service.trackInfo.active=false;
						service.trackInfo.positionAvailable=false;
						service.history=null;
						service.resetTrackInfo();
						service.notifyListeners();
					}
				});
			else
				locationManager.addGpsStatusListener(gpsStatusListener=(event)->onGpsStatusChanged(event));
			// From API 23 the user is asked to exempt the app from battery optimisation. NEW_TASK
			// is required to start an activity from a service.
			if (Build.VERSION.SDK_INT>=23) {
				Intent intent=new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,Uri.parse("package:"+getPackageName()));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
			Toast.makeText(this,"Начата запись трека",Toast.LENGTH_LONG).show();
		}
	}

	@Override public void onDestroy() {
		stopForeground(true);
		super.onDestroy();
		Toast.makeText(this,"Запись трека прекращена",Toast.LENGTH_LONG).show();
		// перестаем получать данные о позиции от GPS
		if (locationManager!=null) {
			// The status listeners are removed only if onCreate registered them.
			locationManager.removeUpdates(this);
			if (gnssStatusCallback!=null) locationManager.unregisterGnssStatusCallback(gnssStatusCallback);
			if (gpsStatusListener!=null) locationManager.removeGpsStatusListener(gpsStatusListener);
		}
		instance=null;
	}

	@Override public void onLocationChanged(Location location) {
		Log.i("FixPointTrackLogService","Location changed");
		// исправляем время при переполнении номера недели GPS (1024 недели)
		long time=location.getTime();
		// 1024 weeks is 1024 × 604,800,000 ms = 619,315,200,000 ms. Any fix time below
		// 1,600,000,000,000 ms since the epoch is treated as rolled over and moved forward by that
		// amount.
		if (time<1_600_000_000_000L)
			location.setTime(time+619_315_200_000L);
		// добавим location в БД
		FixPointApplication app=FixPointApplication.getInstance();
		// Each fix is stored through the tracker. If there is no application instance, the fix
		// only feeds the in-memory statistics.
		if (app!=null) app.getTracker().insertTrackLocation(location);
		// positionAvailable is false after every reset, and history is null then, so a new ring
		// must be created before add.
		if (!trackInfo.positionAvailable) {
			// первая позиция нового трека: начинаем новую историю
			trackInfo.positionAvailable=true;
			history=new LocationHistory(5);
		}
		history.add(location);
		trackInfo.location=location;
		// rmsDistance measures how far the newest fix lies from the others kept in the ring; see
		// computeStats.
		LocationHistory.HistoryStats stat=history.computeStats();
		trackInfo.rmsDistance=stat.rmsDistance;
		trackInfo.summary=stat.summary;
		trackInfo.historySize=history.size();
		notifyListeners();
  	}

	/**
	 * Either listener may be null, and a detached listener is skipped.
	 */
	private void notifyListeners() {
		if (historyListener!=null)
			historyListener.onTrackInfoUpdated(trackInfo);
		if (statusListener!=null)
			statusListener.onTrackStateChanged(
				trackInfo.active, trackInfo.positionAvailable);
	}

	/**
	 * Used below API 24. Events other than start and stop return early without notifying anyone.
	 */
	private void onGpsStatusChanged(int event) {
		switch (event) {
			case GpsStatus.GPS_EVENT_STARTED:
				trackInfo.active=true;
				break;
			case GpsStatus.GPS_EVENT_STOPPED:
				trackInfo.active=false;
				trackInfo.positionAvailable=false;
				// полностью очистим историю
				history=null;
				resetTrackInfo();
				break;
			default:
				return;
		}
		notifyListeners();
	}

	/**
	 * Only the text fields are reset; rmsDistance and location keep their last values.
	 */
	private void resetTrackInfo() {
		trackInfo.summary="No History";
		trackInfo.historySize=0;
	}

	@Override public void onProviderDisabled(String provider) {
		if (provider.equals(LocationManager.GPS_PROVIDER)) {
			trackInfo.active=false;
			trackInfo.positionAvailable=false;
			history=null;
			resetTrackInfo();
			notifyListeners();
		}
	}

	/**
	 * Turning GPS on does not set positionAvailable; that waits for the first fix in
	 * onLocationChanged.
	 */
	@Override public void onProviderEnabled(String provider) {
		if (provider.equals(LocationManager.GPS_PROVIDER)) {
			trackInfo.active=true;
			notifyListeners();
		}
	}

	/**
	 * active is unchanged here. Losing the provider only discards the collected history.
	 */
	@Override public void onStatusChanged(String provider, int status, Bundle extras) {
		if (provider.equals(LocationManager.GPS_PROVIDER)) {
			// Any other status keeps the history and only notifies.
			if (status==LocationProvider.OUT_OF_SERVICE||status==LocationProvider.TEMPORARILY_UNAVAILABLE) {
				trackInfo.positionAvailable=false;
				history=null;
				resetTrackInfo();
				notifyListeners();
			}
			notifyListeners();
		}
	}

	// Слушатель изменения данных об истории изменения координат
	interface TrackInfoListener {
		void onTrackInfoUpdated(FixPointApplication.TrackInfo trackInfo);
	}

	// Слушатель изменения состояния трека
	interface StatusListener {
		/**
		 * active means GPS is on. positionAvailable means at least one fix has arrived since the
		 * last reset.
		 */
		void onTrackStateChanged(boolean active, boolean positionAvailable);
	}

	// Кольцо для накопления последних координат и подсчета различных характерных значений
	static class LocationHistory {
		/**
		 * size is the ring's capacity; onLocationChanged uses 5.
		 */
		LocationHistory(int size) {
			capacity=size;
			locations=new Location[size];
		}

		private final int capacity;
		private final Location[] locations;
		private boolean full=false;
		/**
		 * -1 means the ring is empty; the first add moves it to 0.
		 */
		private int lastIndex=-1;
		// 0..(capacity-1)

		int size() {
			// Before the ring fills, lastIndex+1 slots are used; after that, all slots are used.
			return full ? capacity : lastIndex+1;
		}

		public static class HistoryStats {
			double rmsDistance=0.0;
			String summary;
		}

		@SuppressLint("DefaultLocale")
		HistoryStats computeStats() {
			HistoryStats result=new HistoryStats();
			result.summary=String.format("cur=%d, full=%s",lastIndex,full ? "+" : "-");
			// With one fix (lastIndex 0, not full) nothing is summed and the result is 0. Example
			// with capacity 5 after three adds: lastIndex is 2, and the distances from slot 2 to
			// slots 0 and 1 are squared, summed and divided by 2.
			if (lastIndex>0||full) {
				for (int i=0;i<lastIndex;i++) {
					double tempDist=locations[lastIndex].distanceTo(locations[i]);
					result.rmsDistance+=tempDist*tempDist;
				}
				if (full) {
					// от lastIndex до capacity-1
					for (int i=lastIndex+1;i<capacity;i++) {
						double tempDist=locations[lastIndex].distanceTo(locations[i]);
						result.rmsDistance+=tempDist*tempDist;
					}
					// A full ring always compares the newest fix with the other capacity-1 slots,
					// for example 4 distances when the capacity is 5. This holds even when
					// lastIndex has wrapped to 0 and the first loop ran zero times.
					result.rmsDistance/=(capacity-1);
				} else {
					// когда полного кольца не набрали, последней будет lastIndex
					// range меньше, чем вместимость кольца
					result.rmsDistance/=lastIndex;
				}
			}
			result.rmsDistance=Math.sqrt(result.rmsDistance);
			return result;
		}

		void add(Location location) {
			lastIndex++;
			lastIndex%=capacity;
			// full becomes true when the last slot is written on the first pass and then stays
			// true. After that, the oldest entries are overwritten in order.
			if (lastIndex==capacity-1) full=true;
			locations[lastIndex]=location;
		}
	}
}
