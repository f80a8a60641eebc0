package edu.byu.scriptures.start;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

import edu.byu.scriptures.model.ConfigurationConstants;
import edu.byu.scriptures.model.Constants;
import edu.byu.scriptures.util.FileHandler;

/**
 * Installs the stand-in data set of stubs/ the way a finished download leaves the data: the core
 * and content databases and the Lucene index in the app's external files folder, each at the
 * length DownloadWorker.downloadedFilesComplete requires. The lengths are set without writing the
 * bytes (a sparse RandomAccessFile.setLength; SQLite reads only the pages its header names, Lucene
 * ignores the filler file).
 */
public class StubData {

	private static final String FILLER = "filler";

	public static void install(Context context) {
		try {
			// Defaults to stubs/ under the working directory.
			File stubs = new File(System.getProperty("stubs.dir", "stubs"));
			File dir = context.getExternalFilesDir(null);
			ConfigurationConstants constants = Constants.getLocaleConstants();
			File core = new File(dir, constants.getCoreDatabaseFilename());
			File content = new File(dir, constants.getContentDatabaseFilename());
			File lucene = new File(dir, constants.getLuceneDirectory());

			SQLiteDatabase db = create(core);
			run(db, new File(stubs, "core-schema.sql"));
			run(db, new File(stubs, "core-data.sql"));
			db.close();

			db = create(content);
			run(db, new File(stubs, "content-schema.sql"));
			// Each talk file must be named <TalkID>.html. Without a talks folder, listFiles
			// returns null and the loop throws.
			for (File talk : new File(stubs, "talks").listFiles()) {
				ContentValues values = new ContentValues();
				values.put("TalkID", Integer.parseInt(talk.getName().replace(".html", "")));
				values.put("Text", compress(read(talk)));
				db.insertOrThrow("talkbody", null, values);
			}
			db.close();

			index(stubs, lucene);

			// The lengths are set last, once every file is written. The filler must come after the
			// index, because directoryLength counts everything in the folder. If the index alone
			// exceeds the Lucene size, the negative length fails.
			setLength(core, constants.getCoreDatabaseFilelength());
			setLength(content, constants.getContentDatabaseFilelength());
			setLength(new File(lucene, FILLER),
					constants.getLuceneSize() - FileHandler.directoryLength(lucene.getPath()));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static SQLiteDatabase create(File file) {
		// Removes any earlier database and its side files, so each run starts empty.
		SQLiteDatabase.deleteDatabase(file);
		// The scripts make android_metadata themselves, so Android must not.
		return SQLiteDatabase.openDatabase(file.getPath(), null,
				SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
	}

	/** Runs an SQL script: comment lines dropped, statements ending in ";" at a line end. */
	private static void run(SQLiteDatabase db, File script) throws IOException {
		// Comment lines must start with "--" at column 0, and the script must use \n line ends or
		// nothing splits.
		String sql = read(script).replaceAll("(?m)^--.*\n", "");
		// A ";" at a line end inside a string literal would also split the statement.
		for (String statement : sql.split(";\n")) {
			if (!statement.isBlank()) {
				db.execSQL(statement);
			}
		}
	}

	/** Talk bodies as CompressionHandler reads them: two bytes, then the zlib stream of the HTML. */
	private static byte[] compress(String html) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Two placeholder zero bytes precede the zlib stream.
		bytes.write(new byte[2]);
		try (DeflaterOutputStream zlib = new DeflaterOutputStream(bytes)) {
			zlib.write(html.getBytes(StandardCharsets.UTF_8));
		}
		return bytes.toByteArray();
	}

	/**
	 * Indexes search.tsv: a header line names the fields, then one document a line. Every field
	 * but content is a single stored term; an empty content takes the text of the talk's HTML.
	 */
	private static void index(File stubs, File lucene) throws IOException {
		FileHandler.deleteNonZipTree(lucene);
		// An empty stop-word set, so words such as "the" are indexed and can be searched.
		IndexWriterConfig config = new IndexWriterConfig(Version.LUCENE_36,
				new StandardAnalyzer(Version.LUCENE_36, new HashSet<String>()))
				.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
		try (IndexWriter writer = new IndexWriter(FSDirectory.open(lucene), config)) {
			List<String> names = null;
			for (String line : Files.readAllLines(new File(stubs, "search.tsv").toPath())) {
				// Lines starting with "#" are skipped everywhere, the header position included.
				if (line.startsWith("#")) {
					continue;
				}
				// A limit of -1 keeps trailing empty cells, so columns stay aligned with the
				// header.
				String[] cells = line.split("\t", -1);
				if (names == null) {
					names = Arrays.asList(cells);
					continue;
				}
				Document doc = new Document();
				for (int i = 0; i < cells.length; i++) {
					// A row with more cells than the header makes names.get throw.
					if (names.get(i).equals("content")) {
						String text = cells[i].isEmpty() ? read(new File(stubs, "talks/"
								+ cells[names.indexOf("id")] + ".html")).replaceAll("<[^>]*>", " ") : cells[i];
						// Content is analysed for search but not stored; the other fields are
						// stored whole.
						doc.add(new Field("content", text, Field.Store.NO, Field.Index.ANALYZED));
					} else if (!cells[i].isEmpty()) {
						doc.add(new Field(names.get(i), cells[i], Field.Store.YES, Field.Index.NOT_ANALYZED));
					}
				}
				writer.addDocument(doc);
			}
		}
	}

	private static void setLength(File file, long length) throws IOException {
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
			raf.setLength(length);
		}
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
