/*
 * GUI tests open TelaDaAplicacao, check its port and baud-rate lists, drive both Procurar file
 * choosers and call MyCustomFilter directly. Every window is disposed after each test.
 */
package br.com.zalvolix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TelaDaAplicacaoTest {

	@Rule
	public TemporaryFolder pasta = new TemporaryFolder();

	@After
	public void fecha() {
		for ( Window janela : Window.getWindows() ) {
			janela.dispose();
		}
	}

	private static List<Object> itens( JComboBox<?> combo ) {
		List<Object> itens = new ArrayList<Object>();
		for ( int i = 0; i < combo.getItemCount(); i++ ) {
			itens.add( combo.getItemAt( i ) );
		}
		return itens;
	}

	@Test
	public void abreAJanelaComAsPortasSeriais() throws Exception {
		// The terminal is started before main so that its port is already set in
		// gnu.io.rxtx.SerialPorts and appears in the list.
		Terminal terminal = new Terminal();
		try {
			TelaDaAplicacao.main( new String[ 0 ] );
			JFrame tela = (JFrame) Janelas.espera( "TPT UPDATE v2" );

			List<JComboBox> combos = Janelas.componentes( tela.getContentPane(), JComboBox.class );
			// The first combo must match a fresh SerialComm port list exactly, order included.
			List<String> portas = new SerialComm().getPorts();
			assertTrue( portas.contains( terminal.porta ) );
			assertEquals( portas, itens( combos.get( 0 ) ) );
			assertEquals( Arrays.asList( "9600", "19200", "38400", "57600", "115200" ), itens( combos.get( 1 ) ) );
		} finally {
			terminal.encerra();
		}
	}

	@Test
	public void procurarGuardaOArquivoEscolhido() throws Exception {
		File flash = pasta.newFile( "programa.hex" );
		File eeprom = pasta.newFile( "dados.eep" );
		SwingUtilities.invokeAndWait( () -> new TelaDaAplicacao().setVisible( true ) );
		JFrame tela = (JFrame) Janelas.espera( "TPT UPDATE v2" );
		// The Procurar buttons and the text fields are paired by container order: index 0 is the
		// flash file and index 1 the EEPROM file.
		List<JButton> procurar = new ArrayList<JButton>();
		for ( JButton botao : Janelas.componentes( tela.getContentPane(), JButton.class ) ) {
			if ( "Procurar".equals( botao.getText() ) ) {
				procurar.add( botao );
			}
		}
		List<JTextField> campos = Janelas.componentes( tela.getContentPane(), JTextField.class );

		File[] arquivos = { flash, eeprom };
		for ( int i = 0; i < 2; i++ ) {
			File arquivo = arquivos[ i ];
			// invokeLater is used so this thread is not held by the chooser and can go on to find
			// it by title.
			SwingUtilities.invokeLater( procurar.get( i )::doClick );
			JFileChooser seletor = Janelas.componentes( (Window) Janelas.espera( "Selecione o arquivo" ), JFileChooser.class ).get( 0 );
			assertTrue( seletor.getFileFilter() instanceof MyCustomFilter );
			// The selection is approved on the event thread. The chosen path must then appear in
			// the matching field and in SerialComm's static file field.
			SwingUtilities.invokeAndWait( () -> {
				seletor.setSelectedFile( arquivo );
				seletor.approveSelection();
			} );
			JTextField campo = campos.get( i );
			Janelas.ate( () -> !campo.getText().isEmpty() );
			assertEquals( arquivo.getPath(), campo.getText() );
		}
		assertEquals( flash, SerialComm.fileFlash );
		assertEquals( eeprom, SerialComm.fileEeprom );
	}

	@Test
	public void filtroAceitaPastasEArquivosHexEEep() throws Exception {
		MyCustomFilter filtro = new MyCustomFilter();
		assertTrue( filtro.accept( pasta.getRoot() ) );
		assertTrue( filtro.accept( pasta.newFile( "a.hex" ) ) );
		assertTrue( filtro.accept( pasta.newFile( "a.eep" ) ) );
		// The upper-case name is rejected, so extension matching is case-sensitive. Directories
		// are accepted, as the first assertion shows.
		assertFalse( filtro.accept( pasta.newFile( "A.HEX" ) ) );
		assertFalse( filtro.accept( pasta.newFile( "a.txt" ) ) );
	}
}
