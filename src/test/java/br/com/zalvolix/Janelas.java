package br.com.zalvolix;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/** Acha as janelas e os componentes da aplicação e aperta seus botões, como o usuário. */
class Janelas {

	/** Espera até 30 s uma janela visível cujo título contenha o texto. */
	static Window espera( String titulo ) throws InterruptedException {
		ate( () -> aberta( titulo ) != null );
		Window janela = aberta( titulo );
		if ( janela == null ) {
			fail( "nenhuma janela " + titulo );
		}
		return janela;
	}

	private static Window aberta( String titulo ) {
		for ( Window janela : Window.getWindows() ) {
			String seu = janela instanceof Dialog ? ( (Dialog) janela ).getTitle()
					: janela instanceof Frame ? ( (Frame) janela ).getTitle() : null;
			if ( janela.isShowing() && seu != null && seu.contains( titulo ) ) {
				return janela;
			}
		}
		return null;
	}

	/** Espera até 30 s que a condição se cumpra. */
	static void ate( BooleanSupplier condicao ) throws InterruptedException {
		for ( int i = 0; i < 300 && !condicao.getAsBoolean(); i++ ) {
			Thread.sleep( 100 );
		}
	}

	static <T extends Component> List<T> componentes( Container raiz, Class<T> tipo ) {
		List<T> achados = new ArrayList<T>();
		for ( Component componente : raiz.getComponents() ) {
			if ( tipo.isInstance( componente ) ) {
				achados.add( tipo.cast( componente ) );
			}
			if ( componente instanceof Container ) {
				achados.addAll( componentes( (Container) componente, tipo ) );
			}
		}
		return achados;
	}

	/** Aperta o botão com o texto dado (null: o primeiro) sem esperar o que ele abre. */
	static void clica( Container raiz, String texto ) {
		for ( AbstractButton botao : componentes( raiz, AbstractButton.class ) ) {
			if ( texto == null || texto.equals( botao.getText() ) ) {
				SwingUtilities.invokeLater( botao::doClick );
				return;
			}
		}
		fail( "nenhum botão " + texto );
	}

	/** Um campo estático da tela, como o programa o preenche. */
	static Object campo( String nome ) {
		try {
			java.lang.reflect.Field campo = TelaDaAplicacao.class.getDeclaredField( nome );
			campo.setAccessible( true );
			return campo.get( null );
		} catch ( ReflectiveOperationException e ) {
			throw new AssertionError( e );
		}
	}
}
