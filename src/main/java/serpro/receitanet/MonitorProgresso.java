package serpro.receitanet;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.DefaultBoundedRangeModel;

/**
 * Acompanha o progresso de uma tarefa e o mostra num ProgressListener, cuja barra segue o modelo
 * deste monitor. O cancelamento é o do ProgressListener.
 */
public final class MonitorProgresso {

    private final ProgressListener listener;

    private final DefaultBoundedRangeModel modelo = new DefaultBoundedRangeModel();

    private MonitorProgresso( final ProgressListener listener ) {
        this.listener = listener;
    }

    /**
     * Cria um monitor sobre um diálogo de progresso com o título padrão.
     */
    public static MonitorProgresso criar( final Window pai ) {
        // The String cast selects the title overload; a bare null would be ambiguous.
        return criar( pai, (String)null );
    }

    /**
     * Cria um monitor sobre um novo diálogo de progresso filho da janela dada.
     */
    public static MonitorProgresso criar( final Window pai, final String titulo ) {
        // Any Window that is neither Dialog nor Frame fails the Frame cast. A null parent passes
        // as a Frame.
        if( pai instanceof Dialog ) {
            return criar( pai, new ProgressDialog( (Dialog)pai, titulo ) );
        }
        return criar( pai, new ProgressDialog( (Frame)pai, titulo ) );
    }

    /**
     * Cria um monitor sobre o listener dado.
     */
    public static MonitorProgresso criar( final Window pai, final ProgressListener listener ) {
        return new MonitorProgresso( listener );
    }

    public void start() {
        // The model is set before the dialog shows, so the bar follows it from the start.
        listener.setProgressModel( modelo );
        listener.showProgress();
    }

    public void definirMensagem( final String mensagem ) {
        listener.setMessage( mensagem );
    }

    public boolean foiCancelado() {
        return listener.isCancelled();
    }

    public void setMaximo( final long maximo ) {
        // The cast truncates, so the value must fit in an int. For example, 3000000000L becomes
        // negative.
        modelo.setMaximum( (int)maximo );
    }

    public void setProgresso( final long progresso ) {
        // Like the maximum, the progress must fit in an int.
        modelo.setValue( (int)progresso );
    }

    public void finish() {
        listener.hideProgress();
    }
}
