/*
 * Uses the library as an app would: a Fruit bean with an @Id key, a manager for it, then table
 * creation, a bulk insert, a query by example, a page and a delete. Each result is printed through
 * Fruit's toString. createTables comes before any write, since every later call reads or writes
 * the table it makes.
 */
package com.teldatra.dbUtils;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * The library's start: Robolectric plays the host and hands in the application context; the rest
 * is what an app writes. Run it with mvn -B -q test -Dtest=Example.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	public static class Fruit {
		/**
		 * fruitName becomes a snake-case column, following the naming rule that RefClassTest
		 * checks.
		 */
		@Id
		private int id;
		private String fruitName;
		private double price;

		/**
		 * Left empty, it is the example that queryWhere fills with only a name.
		 */
		public Fruit() {
		}

		public Fruit(int id, String fruitName, double price) {
			this.id = id;
			this.fruitName = fruitName;
			this.price = price;
		}

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public String getFruitName() {
			return fruitName;
		}

		public void setFruitName(String fruitName) {
			this.fruitName = fruitName;
		}

		public double getPrice() {
			return price;
		}

		public void setPrice(double price) {
			this.price = price;
		}

		@Override
		public String toString() {
			// Each printed row reads as id, name and price, for example 1 apple 1.5.
			return id + " " + fruitName + " " + price;
		}
	}

	@Test
	public void run() {
		Context context = RuntimeEnvironment.getApplication();
		DBManager<Fruit> fruits = new DBManager<Fruit>(context, Fruit.class);
		fruits.createTables(Fruit.class);
		fruits.insertOrUpdate(Arrays.asList(new Fruit(1, "apple", 1.5),
				new Fruit(2, "pear", 2.25), new Fruit(3, "plum", 0.75)));
		System.out.println("queryAll: " + fruits.queryAll());

		Fruit example = new Fruit();
		example.setFruitName("pear");
		System.out.println("queryWhere fruitName=pear: " + fruits.queryWhere(example));
		// Offset 1 and count 2 skip apple and print pear and plum.
		System.out.println("queryLimit 1, 2: " + fruits.queryLimit(1, 2));

		// Removes apple, so the last listing shows pear and plum.
		fruits.delete(new Fruit(1, "apple", 1.5));
		System.out.println("after delete of 1: " + fruits.queryAll());
	}
}
