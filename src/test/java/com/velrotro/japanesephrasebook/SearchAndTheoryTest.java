/*
 * Checks the search screen, whose results follow the query as it changes, matching English or
 * romaji. Also checks that the English column is refilled when the device language is Spanish.
 * Finally it walks the theory tree from its root down to the phrases that link to one theory item.
 * Each test opens its screen from a launcher cell and takes the activity that tap started.
 */
package com.velrotro.japanesephrasebook;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.obnolix.learnexperiment.model.ConfigData;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

public class SearchAndTheoryTest extends AppTest {

	private SearchActivity search() {
		MainActivity main = launcher();
		clickCell(main, "Search");
		return next(main, SearchActivity.class);
	}

	@Test
	public void searchFiltersByEnglishOrRomajiAsTheUserTypes() {
		SearchActivity search = search();
		EditText text = search.findViewById(R.id.search_string);
		text.setText("kao");
		// Hits list the phrase before the word.
		assertEquals(Arrays.asList("The face is red", "face"), texts(search, R.id.ingles));
		text.setText("hou");
		assertEquals(Arrays.asList("The house is big", "house"), texts(search, R.id.ingles));
		// A query holding an apostrophe simply yields no rows.
		text.setText("it's");
		assertEquals(Collections.emptyList(), texts(search, R.id.ingles));
		text.setText("hou");
		clickRow(search, 1);
		assertEquals("6", started(search).getStringExtra("termino"));
	}

	@Test
	@Config(qualifiers = "es")
	public void otherLanguageRefillsTheEnglishColumnFirst() throws Exception {
		SearchActivity search = search();
		settle();
		// Under the es qualifier, idioma becomes es and the ingles column holds Spanish, so casa
		// matches.
		assertEquals("es", ConfigData.get("idioma"));
		((EditText) search.findViewById(R.id.search_string)).setText("casa");
		assertEquals(Arrays.asList("La casa es grande", "casa"), texts(search, R.id.ingles));

		// Switching back to en and reopening search brings English text back, so station matches
		// again.
		RuntimeEnvironment.setQualifiers("en");
		search = search();
		settle();
		((EditText) search.findViewById(R.id.search_string)).setText("station");
		assertEquals(Arrays.asList("station"), texts(search, R.id.ingles));
	}

	@Test
	public void theoryOpensItsSectionsAndLinkedTerms() {
		MainActivity main = launcher();
		clickCell(main, "Theory");
		TheoryActivity grammar = next(main, TheoryActivity.class);
		assertEquals("Grammar", text(grammar, R.id.titulo));
		assertEquals("The basic rules of Japanese sentences.", text(grammar, R.id.descripcion));
		assertEquals(Arrays.asList("Particles", "Adjectives"), texts(grammar, R.id.toptext));
		// Row 0 of Grammar is Particles, and row 0 of Particles is wa; each tap opens another
		// TheoryActivity.
		clickRow(grammar, 0);
		TheoryActivity particles = next(grammar, TheoryActivity.class);
		clickRow(particles, 0);
		TheoryActivity wa = next(particles, TheoryActivity.class);
		assertEquals("は (wa) - topic particle", text(wa, R.id.titulo));
		assertEquals(Arrays.asList("The house is big", "The pond is big"), texts(wa, R.id.ingles));
		clickRow(wa, 1);
		// Row 1, The pond is big, is term 3.
		assertEquals("3", started(wa).getStringExtra("termino"));
	}
}
