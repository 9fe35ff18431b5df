/*
 * Starts a Grizzly server on fixed port 8080 with BookResource and points the default client
 * configuration at it. It then GETs the book list and POSTs one book, printing each answer through
 * Book.toString. The server shuts down in finally, so the port is freed even when a request
 * throws.
 */
package com.cc.rest.example;

import com.cc.rest.client.ClientConfigurator;
import com.cc.rest.client.Requester;
import com.cc.rest.client.enumerators.IREST_PATH;
import com.cc.rest.jersey.CCRestResources;

import java.net.URI;
import java.util.Arrays;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory;

public class Example {

	public static class Book {
		public String title;
		public int pages;

		@Override
		public String toString() {
			return title + " (" + pages + " pages)";
		}
	}

	@Path("books")
	@Produces(MediaType.APPLICATION_JSON)
	public static class BookResource {
		@GET
		public List<Book> list() {
			Book book = new Book();
			book.title = "REST in practice";
			book.pages = 120;
			return Arrays.asList(book);
		}

		/**
		 * Returns the posted book with one more page, so the demo's 10-page book prints as 11
		 * pages.
		 */
		@POST
		@Consumes(MediaType.APPLICATION_JSON)
		public Book add(Book book) {
			book.pages++;
			return book;
		}
	}

	enum Paths implements IREST_PATH {
		BOOKS;

		@Override
		public String getPath() {
			return "books";
		}
	}

	public static void main(String[] args) throws Exception {
		HttpServer server = GrizzlyHttpServerFactory.createHttpServer(URI.create("http://127.0.0.1:8080/resources/"),
				new CCRestResources().register(BookResource.class));
		try {
			ClientConfigurator.configure().targetEndpoint("http://127.0.0.1:8080/resources").readTimeout(10).noSSL().complete();
			List<Book> books = Requester.request().path(Paths.BOOKS).get(Requester.MEDIA_TYPE.JSON).getResponseList(Book.class);
			System.out.println("GET books: " + books);
			Book book = new Book();
			book.title = "New book";
			book.pages = 10;
			System.out.println("POST answer: " + Requester.request().path(Paths.BOOKS).post(book).getResponseObject(Book.class));
		} finally {
			server.shutdownNow();
		}
	}
}
