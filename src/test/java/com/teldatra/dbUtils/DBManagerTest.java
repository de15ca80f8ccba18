/*
 * Exercises DBManager and DBHelper on a Robolectric SQLite database through Book, and through the
 * nested Note for a table without a key. setUp gives each test a fresh manager and an emptied book
 * table. Tests fill it with insertBooks or insert, then compare results as id lists built by ids.
 * Raw statements go through sql, and assertFailsAndReleases checks that throwing calls leave the
 * shared helper free.
 */
package com.teldatra.dbUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/** DBHelper is one process-wide instance, so every test starts by emptying the book table. */
@RunWith(RobolectricTestRunner.class)
public class DBManagerTest {

	/** A bean with no key and no number field. */
	public static class Note {
		private String title;
		private String body;

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getBody() {
			return body;
		}

		public void setBody(String body) {
			this.body = body;
		}
	}

	private Context context;
	private DBManager<Book> books;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		books = new DBManager<Book>(context, Book.class);
		// The table must exist before the DELETE below, or the DELETE would fail on a fresh
		// database.
		books.createTables(Book.class);
		sql("DELETE FROM book");
	}

	private void sql(String... statements) {
		// excute is given a list, so the varargs are copied into an ArrayList; a manager without a
		// bean class is enough here.
		new DBManager<Object>(context).excute(new ArrayList<String>(Arrays.asList(statements)));
	}

	/**
	 * The ids keep the rows' order, so assertions check ordering too; the four inserted books give
	 * [1, 2, 3, 4].
	 */
	private List<Integer> ids(List<Book> items) {
		List<Integer> ids = new ArrayList<Integer>();
		for (Book item : items) {
			ids.add(item.getId());
		}
		return ids;
	}

	private void insertBooks() {
		// Ids 1, 2 and 4 cost 2.0 and id 3 costs 3.0, and only Dune and Dracula contain a D; the
		// filter and paging tests count on this spread.
		books.insertOrUpdate(Arrays.asList(new Book(1, "Dune", 2.0), new Book(2, "Emma", 2.0),
				new Book(3, "Dracula", 3.0), new Book(4, "Ulysses", 2.0)));
	}

	@Test
	public void createTablesPutsTheIdFirstAndLeavesOperatorFieldsOut() {
		DBHelper helper = DBHelper.getInstance(context);
		// Book declares title first, yet id leads as the primary key and cover is absent; Note,
		// with no key, keeps its declared order.
		assertEquals("CREATE TABLE IF NOT EXISTS book( id INT  PRIMARY KEY , title VARCHAR,"
				+ " price DOUBLE, pages BIGINT, weight FLOAT, published DATE)",
				helper.createTableSql(Book.class));
		assertEquals("CREATE TABLE IF NOT EXISTS note(  title VARCHAR, body VARCHAR)",
				helper.createTableSql(Note.class));
		assertEquals("1", books.queryMaxSql("SELECT count(*) FROM sqlite_master WHERE name='book'"));
		assertEquals(Arrays.asList(""), helper.createTableSqls((Class<?>) null));
		assertTrue(helper.createTableSqls((Class<?>[]) null).isEmpty());
	}

	@Test
	public void insertOrUpdateReplacesTheRowWithTheSameId() {
		books.insert(new Book(1, "Dune", 2.0));
		// Id 1 already exists, so its row is replaced rather than duplicated; the apostrophe and
		// double quotes check that text values survive being written.
		books.insertOrUpdate(Arrays.asList(new Book(1, "It's \"Dune\"", 2.5), new Book(2, "Emma", 1.0)));
		books.insertOrUpdate(Collections.<Book>emptyList());
		Book first = books.queryById(1);
		assertEquals("It's \"Dune\"", first.getTitle());
		assertEquals(2.5, first.getPrice(), 0);
		assertEquals(Arrays.asList(1, 2), ids(books.queryAll()));
	}

	@Test
	public void queryByIdReadsEveryMappedType() {
		Book book = new Book(7, "Emma", 9.5);
		// 5000000000 is above the int maximum of 2147483647, so pages must round-trip as a 64-bit
		// value.
		book.setPages(5000000000L);
		book.setWeight(1.25f);
		books.insert(book);
		Book read = books.queryById(7);
		assertEquals("Emma", read.getTitle());
		assertEquals(9.5, read.getPrice(), 0);
		assertEquals(5000000000L, read.getPages());
		assertEquals(1.25f, read.getWeight(), 0);
		assertNull(books.queryById(8));
	}

	@Test
	public void aDateAndANullTextComeBackAsTheyWereWritten() {
		Book book = new Book(1, null, 1.0);
		book.setPublished(new Date(1700000000000L));
		books.insertOrUpdate(Arrays.asList(book, new Book(2, "Emma", 1.0)));
		assertEquals(new Date(1700000000000L), books.queryById(1).getPublished());
		assertNull(books.queryById(1).getTitle());
		assertNull(books.queryById(2).getPublished());
		assertEquals("1", books.queryMaxSql("SELECT count(*) FROM book WHERE title IS NULL"));
		Book example = new Book();
		example.setPublished(new Date(1700000000000L));
		// Only published is set on the example, so title and the zero price don't filter and row 1
		// alone matches.
		assertEquals(Arrays.asList(1), ids(books.queryWhere(example)));
	}

	@Test
	public void queryByExampleFiltersOnlyOnSetFields() {
		insertBooks();
		Book example = new Book();
		example.setTitle("Emma");
		assertEquals(Arrays.asList(2), ids(books.queryWhere(example)));
		// Here both title and price filter: Dune and Dracula match D, but Dracula costs 3.0, so
		// only id 1 remains.
		example = new Book(0, "D", 2.0);
		assertEquals(Arrays.asList(1), ids(books.queryLike(example)));
	}

	@Test
	public void anEmptyExampleMatchesEveryRowAndAFloatZeroDoesNotFilter() {
		insertBooks();
		assertEquals(Arrays.asList(1, 2, 3, 4), ids(books.queryWhere(new Book())));
		assertEquals(Arrays.asList(1, 2, 3, 4), ids(books.queryLike(new Book())));
		// Offset 1 and count 2 over ids 1 to 4 give ids 2 and 3.
		assertEquals(Arrays.asList(2, 3), ids(books.queryWhereLimit(new Book(), 1, 2)));
		Book sale = new Book(5, "50% off", 1.0);
		sale.setWeight(1.5f);
		books.insert(sale);
		Book example = new Book();
		example.setTitle("50%");
		assertEquals(Arrays.asList(5), ids(books.queryLike(example)));
		// Both the example's price and its weight are zero, while row 5 has 1.0 and 1.5f; since
		// neither zero filters, the exact title alone picks id 5.
		assertEquals(Arrays.asList(5), ids(books.queryWhere(new Book(0, "50% off", 0))));

		DBManager<Note> notes = new DBManager<Note>(context, Note.class);
		notes.createTables(Note.class);
		Note note = new Note();
		note.setTitle("a");
		notes.insert(note);
		notes.delete(new Note());
		assertTrue(notes.queryAll().isEmpty());
	}

	@Test
	public void pagesTakeTheOffsetThenTheCount() {
		insertBooks();
		assertEquals(Arrays.asList(2, 3), ids(books.queryLimit(1, 2)));
		// Price 2.0 matches ids 1, 2 and 4; offset 1 and count 1 then leave id 2.
		assertEquals(Arrays.asList(2), ids(books.queryWhereLimit(new Book(0, null, 2.0), 1, 1)));
	}

	@Test
	public void queryMaxSqlReadsTheFirstColumnOfTheLastRow() {
		insertBooks();
		assertEquals("4", books.queryMaxSql("SELECT id FROM book ORDER BY id"));
		assertNull(books.queryMaxSql("SELECT id FROM book WHERE id = 9"));
	}

	@Test
	public void querySqlMapsEveryColumnOfTheLastRow() {
		insertBooks();
		// Column aliases become the map keys and values come back as strings, so the count 4 reads
		// "4".
		HashMap<String, Object> sums = books.querySql("SELECT count(*) AS n, max(title) AS t FROM book");
		assertEquals("4", sums.get("n"));
		assertEquals("Ulysses", sums.get("t"));
		// Of several rows, only the last one by id is kept: id 4's title.
		assertEquals(Collections.singletonMap("title", "Ulysses"),
				books.querySql("SELECT title FROM book ORDER BY id"));
	}

	@Test
	public void deleteRemovesOnlyTheMatchingRow() {
		insertBooks();
		books.delete(new Book(3, "Dracula", 3.0));
		assertEquals(Arrays.asList(1, 2, 4), ids(books.queryAll()));
	}

	@Test
	public void aNewManagerReopensTheDatabaseAfterClosedDB() {
		insertBooks();
		// After closedDB, a new manager reopens the shared database, and the earlier rows are
		// still there.
		DBHelper.getInstance(context).closedDB();
		assertEquals(Arrays.asList(1, 2, 3, 4), ids(new DBManager<Book>(context, Book.class).queryAll()));
	}

	/** Runs a call that must throw, then checks that it left the database free for the next one. */
	private void assertFailsAndReleases(Runnable call) {
		try {
			call.run();
			fail("no exception");
		} catch (RuntimeException expected) {
		}
		// A flag left true or a transaction left open would carry over to the next call on the
		// shared helper.
		assertFalse(DBHelper.operateIng);
		assertFalse(DBHelper.getInstance(context).getDB().inTransaction());
	}

	@Test
	public void aFailedStatementLeavesTheDatabaseFree() {
		// This note table lacks the Note bean's body column, and the Note calls below are expected
		// to throw against it.
		sql("DROP TABLE IF EXISTS note", "CREATE TABLE note(title VARCHAR)", "INSERT INTO note VALUES ('a')");
		final DBManager<Note> notes = new DBManager<Note>(context, Note.class);
		assertFailsAndReleases(() -> sql("INSERT INTO book(id) VALUES (1)", "INSERT INTO nothing VALUES (1)"));
		assertFailsAndReleases(() -> notes.queryAll());
		assertFailsAndReleases(() -> books.queryMaxSql("SELECT * FROM nothing"));
		assertFailsAndReleases(() -> books.querySql("SELECT * FROM nothing"));
		final Note note = new Note();
		note.setBody("b");
		assertFailsAndReleases(() -> notes.delete(note));
		assertFailsAndReleases(() -> books.createTables(Book.class, Object.class));
		// The failed batch kept none of its statements, not even the valid insert of id 1.
		assertTrue(books.queryAll().isEmpty());
		// Later tests create note from the Note bean; dropping this title-only table keeps them
		// from finding it.
		sql("DROP TABLE note");
	}

	@Test
	public void excuteRunsEveryStatement() {
		// The UPDATE sees the INSERT from the same call, so the statements run in order.
		sql("INSERT INTO book(id, title) VALUES (1, 'a')", "UPDATE book SET title = 'b' WHERE id = 1");
		assertEquals("b", books.queryById(1).getTitle());
	}
}
