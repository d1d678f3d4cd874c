package su.peldelia;

import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.IOException;

/**
 * Сканирует NFC-метку и записывает фразу-пароль игры.
 */
public class NFCTagWriteActivity extends AppCompatActivity {
	// ключ extra с паролем для записи
	static String tagInfoKey="tagInfoName";

	// очередность поиска типов меток
	private static String[][] techLists=new String[][]{
		new String[]{ Ndef.class.getName() },
		new String[]{ NfcA.class.getName() }};

	/**
	 * Null when the device has no NFC; every NFC call below checks for this first.
	 */
	private NfcAdapter nfcAdapter;
	/**
	 * Built in onCreate only when an adapter exists. With SINGLE_TOP it sends found tags to this
	 * same instance through onNewIntent instead of opening a new activity.
	 */
	private PendingIntent pendingIntent;
	private String password;

	/**
	 * Bound to the skip button; it leaves without writing anything.
	 */
	private void onSkipClick(View v) {
		finish();
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nfc_write);

		// для записи берем пароль из extra
		password=getIntent().getExtras().getString(tagInfoKey,"NoPassword");
		((TextView)findViewById(R.id.passwordView)).setText(password);

		Toolbar toolbar=findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar=getSupportActionBar();
		if (actionBar!=null) actionBar.setDisplayHomeAsUpEnabled(true);
		
		findViewById(R.id.skipButton).setOnClickListener(this::onSkipClick);

		// Get the NfcAdapter
		nfcAdapter=NfcAdapter.getDefaultAdapter(this);

		// FLAG_MUTABLE lets the system add the tag extras to this intent when it delivers it.
		if (nfcAdapter!=null) pendingIntent=PendingIntent.getActivity(this,0,new Intent(this,getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),PendingIntent.FLAG_MUTABLE);
	}

	// метод обнаружения новой метки
	@Override protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Tag tag=intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		if (tag!=null) {
			// Ndef is tried first; only tags without NDEF support go to the raw NfcA branch below.
			Ndef ndefTag=Ndef.get(tag);
			if (ndefTag!=null) {
				// запишем в NDEF-сообщение ссылку-пароль игры
				boolean written=false;
				try {
					ndefTag.connect();
					NdefMessage msg=new NdefMessage(NdefRecord.createUri("fixpoint://"+password));
					ndefTag.writeNdefMessage(msg);
					written=true;
				} catch (IOException e) {
					Log.e("NFCTagWriteActivity","IOException while writing Tag...",e);
					showToast("Запись не удалась: IOException");
				} catch (FormatException e) {
					Log.e("NFCTagWriteActivity","FormatException while writing Tag...",e);
					showToast("Запись не удалась: FormatException");
				} finally {
					// If close fails after a good write, the error toast shows and the screen
					// stays open.
					try {
						ndefTag.close();
						// успех засчитываем только после закрытия метки
						if (written) {
							showToast("Успех!");
							finish();
						}
					} catch (IOException e) {
						Log.e("NFCTagWriteActivity","IOException while closing Tag...",e);
						showToast("Завершение записи не удалось");
					}
				}
			} else {
				// для NfcA-метки запишем пароль по адресу 0x10
				NfcA lowLevel=NfcA.get(tag);
				if (lowLevel!=null) {
					boolean hasResponse=false;
					byte[] writeResponse=null;
					try {
						// The password is read as hex and only its low 32 bits are sent, high byte
						// first: "1A2B3C4D" gives the bytes 1A 2B 3C 4D. A password that is not
						// hex throws here, before connect.
						long passwordValue=Long.parseLong(password,16);
						lowLevel.connect();
						byte[] writePasspwordCommand=new byte[]{
							(byte)0xa2, // WRITE
							(byte)0x10, // индекс блока
							(byte)(passwordValue>>24),
							(byte)((passwordValue>>16)&0xff),
							(byte)((passwordValue>>8)&0xff),
							(byte)(passwordValue&0xff),
						};
						writeResponse=lowLevel.transceive(writePasspwordCommand);
						hasResponse=true;
					} catch (IOException e) {
						Log.e("NFCTagWriteActivity","IOException while writing Tag...",e);
						showToast("Запись не удалась: IOException");
					} catch (NumberFormatException e) {
						Log.e("NFCTagWriteActivity","Password is not a hex number",e);
						showToast("Запись не удалась: NumberFormatException");
					} finally {
						try {
							lowLevel.close();
						} catch (IOException e) {
							Log.e("NFCTagWriteActivity","IOException while closing Tag...",e);
							showToast("Завершение чтения не удалось");
						}
					}
					// Success needs a reply whose first byte is 0x0a. Any other reply, or none at
					// all, leaves the screen open with no success message.
					if (hasResponse&&(writeResponse!=null)&&(writeResponse.length>=1)&&(writeResponse[0]==0x0a)) {
						showToast("Успех!");
						finish();
					}
				}
			}
		}
	}

	private void showToast(CharSequence text) {
		Toast toast=Toast.makeText(this,text,Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER_VERTICAL,0,0);
		toast.show();
	}

	@Override public void onPause() {
		super.onPause();
		// If NFC present, disable foreground dispatch
		if (nfcAdapter!=null) nfcAdapter.disableForegroundDispatch(this);
	}

	@Override public void onResume() {
		super.onResume();
		FixPointApplication app=(FixPointApplication)getApplication();
		// If the application has no registered activity, this screen returns to MainActivity
		// instead of listening for tags.
		if (app.getActivity()==null) {
			// вернемся в главное окно
			startActivity(new Intent(this,MainActivity.class));
			finish();
		} else {
			// ищем метки
			if (nfcAdapter != null) {
				// Dispatch fires for a tag that has Ndef or NfcA tech; each inner array of
				// techLists is one alternative.
				nfcAdapter.enableForegroundDispatch(this,pendingIntent, null, techLists);
			}
		}
	}
}
