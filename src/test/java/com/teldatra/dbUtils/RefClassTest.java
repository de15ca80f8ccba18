/*
 * Checks RefClass naming without a database. camelCase and leading capitals become lowercase snake
 * case, and the bean's simple name becomes the table name. Its declared fields, in declaration
 * order and without cover, become the attributes.
 */
package com.teldatra.dbUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RefClassTest {

	@Test
	public void namesBecomeSnakeCase() {
		RefClass<Book> ref = new RefClass<Book>(Book.class);
		assertEquals("user_name", ref.toUnderLine("userName"));
		assertEquals("user_info", ref.toUnderLine("UserInfo"));
		// Each capital gets its own underscore, so an all-caps run splits into single letters.
		assertEquals("u_r_l", ref.toUnderLine("URL"));
		assertEquals("book", ref.getTableName());
		assertArrayEquals(new String[] { "title", "id", "price", "pages", "weight", "published" },
				ref.getTableAttrs());
	}
}
