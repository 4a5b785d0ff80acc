package org.ow2.odis.bufferOut;

import java.util.List;

import org.ow2.odis.connection.context.Context;

/**
 * Réaliser cet interface afin d'aider à maitrisée la suppression des entry
 * BufferOut Si une entry est supprimée il y a deux cas : - les messages
 * associés sont envoyés correctement - les messages associés sont invalides
 * (pas envoyés
 * 
 * Suivant votre implémentation vous maitrisez les deux cas
 * 
 */
public interface IBufferOutWatcher {

  /**
   * Soyez informé quand une entry va être supprimer par garbage collection est
   * autorisé à le faire en retournant true sinon false Attention si plusieur
   * implementation de IBufferContextWatcher sont utilisée, le garbage
   * collection est autorisée seulement si tous le systeme l'autorise Cette
   * methode est appelé quand toutes connection output utilisant l'entry n'ont
   * plus aucun message en attente d'envoie, de plus si l'entry n'a jamais
   * d'associé une connection il n'y a pas d'appel
   * 
   * @param context
   *          context
   * @param lsTransactionId
   *          la liste des transactionId associée a bufferOut
   * @param nameConnection
   *          le nom de la connection
   * @return vrai si le garbage collection est autoriser
   */
  boolean isContextBufferOutRemovalAllowed (Context context, List lsTransactionId, String nameConnection);
}
