/*
 * Carries one book row between the tests and the database. The three-argument constructor sets
 * only the key, title and price, and leaves pages, weight and published at zero or null unless
 * their setters are called. The query-by-example tests rely on that to keep unset fields out of
 * the filter.
 */
package com.teldatra.dbUtils;

import java.util.Date;

/** The tests' bean: every mapped type, the key not first, and one field left out. */
public class Book {
	private String title;
	/**
	 * The generated table puts id first, as INT PRIMARY KEY, even though title is declared before
	 * it; queryById looks rows up by it.
	 */
	@Id
	private int id;
	private double price;
	private long pages;
	private float weight;
	private Date published;
	/**
	 * cover has no accessors, and it is missing from both the CREATE TABLE columns and
	 * getTableAttrs.
	 */
	@Operator
	private String cover;

	/**
	 * With no argument, every field is zero or null, which is the empty example that matches every
	 * row.
	 */
	public Book() {
	}

	public Book(int id, String title, double price) {
		this.id = id;
		this.title = title;
		this.price = price;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public long getPages() {
		return pages;
	}

	public void setPages(long pages) {
		this.pages = pages;
	}

	public float getWeight() {
		return weight;
	}

	public void setWeight(float weight) {
		this.weight = weight;
	}

	public Date getPublished() {
		return published;
	}

	public void setPublished(Date published) {
		this.published = published;
	}
}
