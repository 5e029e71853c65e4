/*
 * Unit tests for SerialComm's EEPROM serial-number writer and its hex-to-text decoding. Each test
 * points the static fileEeprom at a temporary file, and numeroDeSerie is cleared after each test.
 */
package br.com.zalvolix;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SerialCommTest {

	@Rule
	public TemporaryFolder pasta = new TemporaryFolder();

	@After
	public void limpa() {
		SerialComm.numeroDeSerie = null;
	}

	/**
	 * The bytes are written in ISO-8859-1 so the record text, with its CRLF line ends, reaches the
	 * disk unchanged.
	 */
	private File eeprom( String conteudo ) throws Exception {
		File arquivo = pasta.newFile( "terminal.eep" );
		Files.write( arquivo.toPath(), conteudo.getBytes( StandardCharsets.ISO_8859_1 ) );
		SerialComm.fileEeprom = arquivo;
		return arquivo;
	}

	@Test
	public void gravaONumeroDeSerieNoPrimeiroRegistro() throws Exception {
		String resto = ":00000001FF\r\n";
		File arquivo = eeprom( ":12000000FFFFFFFFFFFFFFFF010203040506E1\r\n" + resto );
		SerialComm.numeroDeSerie = "NS2026000123";

		SerialComm.saveNSerieToEepromFile();

		// 12 + 00 00 00 + "NS2026000123" + 01..06 somam 0x2B8: o checksum é 0x48
		String registro = ":12000000" + "4e5332303236303030313233" + "010203040506" + "48";
		assertEquals( registro + "\r\n" + resto, new String( Files.readAllBytes( arquivo.toPath() ), StandardCharsets.ISO_8859_1 ) );
	}

	@Test
	public void decodificaOTextoEmHexadecimal() {
		assertEquals( "TPT V3", SerialComm.convertHexToString( "5450542056335" ) );
	}

	@Test
	public void avisaQuandoNaoConsegueGravar() throws Exception {
		eeprom( ":1200\r\n" );
		SerialComm.numeroDeSerie = "NS2026000123";

		// The save runs on its own thread so this thread stays free to find and dismiss the error
		// dialog. The join is bounded so that a hang cannot stall the test.
		Thread gravacao = new Thread( SerialComm::saveNSerieToEepromFile );
		gravacao.start();
		Janelas.clica( Janelas.espera( "ERRO DE GRAVAÇÃO" ), null );
		gravacao.join( 10000 );
		// A truncated record must leave the file unchanged, byte for byte.
		assertEquals( ":1200\r\n", new String( Files.readAllBytes( SerialComm.fileEeprom.toPath() ), StandardCharsets.ISO_8859_1 ) );
	}
}
