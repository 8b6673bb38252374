/*
 * Runs an export chosen by format id. Video goes to VideoPublicador, and MIDI is exported
 * synchronously through app.exportaMidi. Stems and compressed audio (MP3, OGG, WAV, FLAC) are
 * started on the app and followed by a progress dialog that a background thread updates. That
 * thread polls app.dameProgreso every 100 ms until it reaches 100, goes negative or is cancelled,
 * and sends each dialog update through a main-looper Handler. On success a result dialog shows
 * where the file went and, for single files, offers to share it. The progress and cancelled fields
 * are shared between the UI thread and the polling thread.
 */
package brirora.band;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;

import brirora.band.live.rock.R;
import brirora.clases.ClaseUtilidad;
import brirora.clases.ConstantesYBancos;
import brirora.lib.anuncios.GestorAnuncios;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class ExportadorProyecto {

	public static final int FORMATO_MP3 = 0;
	public static final int FORMATO_OGG = 1;
	public static final int FORMATO_MID = 2;
	public static final int FORMATO_WAV = 3;
	public static final int FORMATO_FLAC = 4;
	public static final int FORMATO_STEMS = 5;
	public static final int FORMATO_VIDEO = 6;

	private final Activity activity;
	private final MyApplication app;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private ProgressDialog progressDialog;
	private int progress;
	/**
	 * Written by the dialog's cancel button on the UI thread and read by the polling loop on
	 * another thread.
	 */
	private volatile boolean cancelled;

	public ExportadorProyecto(Activity activity) {
		this.activity = activity;
		this.app = (MyApplication) activity.getApplication();
	}

	public void exporta(String projectName, int formatId) {
		if (formatId == FORMATO_VIDEO) {
			VideoPublicador vp = new VideoPublicador(activity);
			vp.muestraOpciones(projectName);
			return;
		}
		// The project is loaded before any non-video path, so the MIDI branch can inspect
		// app.proyecto afterwards.
		app.cargaProyecto(projectName);
		// Clears the app's progress before the export starts, so the poll in showProgress neither
		// reads a 100 left from the previous export nor wipes this one's.
		app.ponProgreso(0);
		if (formatId == FORMATO_STEMS) {
			app.exportaStems(projectName);
			showProgress(projectName, formatId);
			return;
		}
		boolean midi = formatId == FORMATO_MID;
		if (midi) {
			boolean ok = app.exportaMidi(projectName);
			if (ok) {
				showExportResult(projectName, formatId);
			} else {
				// With app.proyecto null or the project having MIDI tracks, the generic error is shown;
				// zero MIDI tracks gets its own message.
				int msg = (app.proyecto != null && app.proyecto.dameNumeroPistasMidi() == 0)
						? R.string.project_no_midi
						: R.string.error;
				Toast.makeText(activity.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
				ClaseUtilidad.Logg("exportar: no hay fichero midi");
			}
		} else {
			// The format id is passed straight on, so this relies on the audio constants being
			// what the app's compressor expects.
			app.comprimeAudio(projectName, formatId);
			showProgress(projectName, formatId);
		}
	}

	private void showProgress(String projectName, int formatId) {
		// The glass background is set here in code.
		progressDialog = new ProgressDialog(activity, R.style.mytheme);
		if (progressDialog.getWindow() != null) {
			progressDialog.getWindow().setBackgroundDrawableResource(
				R.drawable.bg_sidebar_glass_todo_redondeado);
		}
		progressDialog.setCancelable(false);
		progressDialog.setMessage(activity.getResources().getString(R.string.compressing_file));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setIndeterminate(false);
		progressDialog.setProgress(0);
		progressDialog.setMax(100);
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancelButtonText),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						app.setCancelarCompresion(true);
						cancelled = true;
					}
				} );
		// Cleared before showing, so a cancel from an earlier export does not end this poll at
		// once.
		cancelled = false;
		progressDialog.show();
		new Thread(new Runnable() {
			public void run() {
				// progress is 0 here, either from its initial value or from the reset after the
				// last export. The loop ends when the app reports 100 or more, reports a negative
				// value, or the user cancels. For example, a reading of 100 posts
				// setProgress(100), ends the loop and leads to the result dialog.
				while (progress < 100 && progress >= 0 && !cancelled) {
					progress = app.dameProgreso();
					try {
						Thread.sleep(100);
					} catch (InterruptedException ignored) {
					}
					// ProgressDialog is changed only on the main thread; the posted Runnable reads
					// the field when it runs, not when it was posted.
					handler.post(new Runnable() {
						public void run() {
							progressDialog.setProgress(progress);
						}
					});
				}
				// A negative reading or a cancel closes the dialog without any result message.
				if (progress < 0 || cancelled) {
					dismissProgress(progressDialog);
					// Resetting both the app's value and the local field lets the next export
					// start its poll from 0.
					app.ponProgreso(0);
					progress = 0;
					return;
				}
				if (progress >= 100) {
					dismissProgress(progressDialog);
					app.ponProgreso(0);
					progress = 0;
					showExportResult(projectName, formatId);
				}
			}
		} ).start();
	}

	private void dismissProgress(final ProgressDialog dialog) {
		// Dismissal goes to the main thread and is skipped if the dialog is already gone or the
		// activity is finishing; any exception from dismiss is swallowed.
		handler.post(new Runnable() {
			public void run() {
				try {
					if (dialog != null && dialog.isShowing()
						&& !activity.isFinishing()) {
						dialog.dismiss();
					}
				} catch (Exception ignored) {
				}
			}
		} );
	}

	private void showExportResult(final String projectName, final int formatId) {
		if (formatId == FORMATO_STEMS) {
			final String exportDir = Environment.getExternalStorageDirectory() + ConstantesYBancos.pathExportExterno;
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (activity.isFinishing()) return;
					final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					// Stems are reported as a file name pattern under the external export folder
					// rather than as one path to share.
					builder.setMessage(activity.getString(R.string.stems_exported) + "\n" +
							exportDir + projectName + "_NN_*.mp3");
					builder.setPositiveButton(activity.getString(R.string.ok), null);
					ConstantesYBancos.muestraDialogoGlass(builder);
				}
			} );
			return;
		}
		// The file path is rebuilt as the public Music folder plus name and extension. The else
		// branch covers FORMATO_MID and any other id, giving ".mid".
		File Path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
		if (!Path.exists()) Path.mkdirs();
		String extension, mime;
		if (formatId == FORMATO_MP3) {
			extension = ".mp3";
			mime = "audio/mp3";
		} else if (formatId == FORMATO_OGG) {
			extension = ".ogg";
			mime = "audio/ogg";
		} else if (formatId == FORMATO_WAV) {
			extension = ".wav";
			mime = "audio/wav";
		} else if (formatId == FORMATO_FLAC) {
			extension = ".flac";
			mime = "audio/flac";
		} else {
			extension = ".mid";
			mime = "audio/mid";
		}
		final String file = Path.getAbsolutePath() + "/" + projectName + extension;
		final String shareMime = mime;
		// The result dialog is delayed 150 ms on a one-shot Timer that cancels itself, then built
		// on the main thread.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				timer.cancel();
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (activity.isFinishing()) return;
						final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setMessage(activity.getString(R.string.location_message) + "\n" +
								file + "\n\n" + activity.getString(R.string.share_mp3_ask));
						builder.setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The authority string must match the FileProvider declared for
								// the app, or getUriForFile throws.
								Uri uri = FileProvider.getUriForFile(activity, "brirora.band.live.rock.provider",
										new File(file));
								Intent share = new Intent(Intent.ACTION_SEND);
								share.setType(shareMime);
								share.putExtra(Intent.EXTRA_STREAM, uri);
								GestorAnuncios.get().setEligiendoArchivos(true);
								activity.startActivity(Intent.createChooser(share, activity.getString(R.string.share_mp3)));
							}
						} );
						builder.setNegativeButton(activity.getString(R.string.no), null);
						ConstantesYBancos.muestraDialogoGlass(builder);
					}
				} );
			}
		}, 150);
	}

	public void muestraMenuFormatos(final String projectName) {
		// labels and formats are parallel arrays matched by position, for example item 5 "MIDI"
		// maps to FORMATO_MID (2), so their order must change together.
		final String[] labels = {activity.getString(R.string.publicar_video), "MP3", "OGG", "WAV", "FLAC", "MIDI", activity.getString(R.string.export_stems)};
		final int[] formats = {
			FORMATO_VIDEO, FORMATO_MP3, FORMATO_OGG, FORMATO_WAV, FORMATO_FLAC, FORMATO_MID, FORMATO_STEMS
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// density turns dp into pixels; at d = 2.75, padH is 55 and padV is 49.
		float d = activity.getResources().getDisplayMetrics().density;

		// Title header: project name over a hairline divider, en Montserrat.
		LinearLayout titleView = new LinearLayout(activity);
		titleView.setOrientation(LinearLayout.VERTICAL);
		TextView tvTitle = new TextView(activity);
		tvTitle.setText(activity.getString(R.string.export) + ": " + projectName);
		tvTitle.setTextColor(0xFFFFFFFF);
		tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		tvTitle.setGravity(Gravity.CENTER);
		int padH = (int) (20 * d), padV = (int) (18 * d);
		tvTitle.setPadding(padH, padV, padH, (int) (12 * d));
		// If the font cannot be loaded, the title keeps the default typeface.
		try {
			Typeface montserratBold = ResourcesCompat.getFont(activity,
					brirora.lib.social.R.font.montserrat_bold);
			tvTitle.setTypeface(montserratBold);
		} catch (Exception ignored) {
		}
		titleView.addView(tvTitle, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		View divider = new View(activity);
		divider.setBackgroundColor(0x33FFFFFF); // 20% white
		LinearLayout.LayoutParams divLp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, (int) (1 * d));
		divLp.setMargins(padH, 0, padH, (int) (4 * d));
		titleView.addView(divider, divLp);
		builder.setCustomTitle(titleView);

		builder.setItems(labels, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				exporta(projectName, formats[which]);
			}
		} );
		builder.setNegativeButton(android.R.string.cancel, null);
		ConstantesYBancos.muestraDialogoGlass(builder);
	}
}
